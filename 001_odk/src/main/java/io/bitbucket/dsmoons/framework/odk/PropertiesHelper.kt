/*
 * Resolves named settings from classpath property files, then JVM system properties, then
 * environment variables, and otherwise returns the given default. The first getter or setProperty
 * call loads the registered files once into a shared Properties object. File names registered
 * after that are not reread, and setProperty changes only that in-memory copy. A separate
 * environment file can be copied once into the Allure results folder.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.File
import java.io.FileOutputStream
import java.util.Properties

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object PropertiesHelper {

    /**
     * Classpath resource names; for a key present in several files, the first listed file wins.
     */
    private var propFileNames: List<String> = mutableListOf()
    private var envPropFileName: String? = null
    private var properties: Properties? = null
    private var isEnvPropFileCreated = false
    private var isLoad = false

    @JvmStatic
    @JvmOverloads
    fun getProperty(name: String, defaultValue: String = ""): String {
        load()
        return when {
            properties?.stringPropertyNames()?.contains(name) == true -> properties?.getProperty(name)
                ?: defaultValue

            // This branch is reached only when no loaded file has the key, so file values win over
            // -D flags and environment variables.
            System.getProperties().containsKey(name) -> System.getProperty(name)

            System.getenv().containsKey(name) -> System.getenv()[name] ?: ""

            else -> defaultValue
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getBooleanProperty(name: String, defaultValue: Boolean = false): Boolean {
        load()
        // toBoolean yields true only for "true" in any letter case, so "yes" or "1" gives false,
        // not the default.
        return try {
            when {
                properties?.stringPropertyNames()?.contains(name) == true -> properties?.getProperty(name)
                    ?.toBoolean() ?: defaultValue

                System.getProperties().containsKey(name) -> System.getProperty(name)?.toBoolean() ?: defaultValue

                System.getenv().containsKey(name) -> System.getenv()[name]?.toBoolean() ?: defaultValue

                else -> defaultValue
            }
        } catch (ignored: Exception) {
            defaultValue
        }
    }

    @JvmStatic
    @JvmOverloads
    fun getIntProperty(name: String, defaultValue: Int = 0): Int {
        load()
        // A non-numeric value such as "abc" throws during toInt and is caught, so the default is
        // returned.
        return try {
            when {
                properties?.stringPropertyNames()?.contains(name) == true -> properties?.getProperty(name)
                    ?.toInt() ?: defaultValue

                System.getProperties().containsKey(name) -> System.getProperty(name)?.toInt() ?: defaultValue

                System.getenv().containsKey(name) -> System.getenv()[name]?.toInt() ?: defaultValue

                else -> defaultValue
            }
        } catch (ignored: Exception) {
            defaultValue
        }
    }

    @JvmStatic
    fun setProperty(name: String, value: String) {
        load()
        properties?.setProperty(name, value)
    }

    @JvmStatic
    fun setSystemProperty(name: String, value: String) {
        System.setProperty(name, value)
    }

    /**
     * Получение имён всех свойств из файлов
     */
    @JvmStatic
    fun getPropertyNames(): Set<String> {
        // Reads the current set without calling load, so it is empty until some lookup has loaded
        // the files.
        return properties?.stringPropertyNames() ?: emptySet()
    }

    @JvmStatic
    fun getPropertyNamesAndVariables(): Set<String> {
        val names = mutableSetOf<String>()
        names.addAll(getPropertyNames())
        names.addAll(System.getProperties().propertyNames().toList().map { it.toString() })
        names.addAll(System.getenv().keys)
        return names
    }

    @Synchronized
    internal fun storeEnvironmentProperties() {
        if (envPropFileName == null) {
            return
        }
        if (isEnvPropFileCreated) {
            return
        }
        try {
            // The target directory comes from the allure.results.directory system property, or
            // else a relative allure-results folder.
            val dirPath = System.getProperty("allure.results.directory") ?: "allure-results"
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val filePathString = dirPath + File.separator + "environment.properties"
            val file = File(filePathString)
            // An existing file is left untouched; the flag is set only after a successful write,
            // so a failed attempt is retried on the next call.
            if (!file.exists()) {
                try {
                    val envProperties = Properties()
                    // A missing resource gives a null stream, which makes Properties.load throw;
                    // that error and any write error are only logged at debug level.
                    PropertiesHelper::class.java.classLoader.getResourceAsStream(envPropFileName).use { envProperties.load(it) }
                    FileOutputStream(filePathString).use { envProperties.store(it, "Allure environment") }
                    isEnvPropFileCreated = true
                } catch (e: Exception) {
                    Logger.debug(e)
                }
            }
        } catch (e: Exception) {
            Logger.debug(e)
        }
    }

    internal fun setPropertiesFile(vararg files: String) {
        val fileNames = files.toList()
        // Replaces any earlier list; it must run before the first lookup, because load reads the
        // list only once.
        if (fileNames.isNotEmpty()) {
            propFileNames = fileNames
        } else {
            throw Error("Не передано название файла '.properties'")
        }
    }

    internal fun setEnvPropertiesFile(file: String) {
        envPropFileName = file
    }

    @Synchronized
    private fun load() {
        if (properties == null) {
            properties = Properties()
        }
        if (!isLoad) {
            // Loading in reverse lets earlier names overwrite later ones: if files a and b both
            // set x, b loads first and then a replaces x.
            propFileNames.reversed().forEach { name ->
                try {
                    PropertiesHelper::class.java.classLoader.getResourceAsStream(name).use { properties?.load(it) }
                } catch (ignored: Exception) {
                    // Недоступный файл пропускается
                }
            }
            isLoad = true
        }
    }
}
