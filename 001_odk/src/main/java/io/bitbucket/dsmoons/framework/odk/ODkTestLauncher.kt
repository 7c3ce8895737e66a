/*
 * Runs JUnit Platform tests chosen by command-line arguments of the form key=value. Each argument
 * becomes a discovery selector (package, class, method, classpath directory) or a package/class
 * name filter. The resulting request is executed with a summary listener, and the summary is
 * printed to standard output. Unsupported or malformed arguments are reported and skipped rather
 * than stopping the run.
 */
package io.bitbucket.dsmoons.framework.odk

import java.io.PrintWriter
import java.nio.file.Paths
import org.junit.platform.engine.discovery.ClassNameFilter
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.engine.discovery.PackageNameFilter
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener

object ODkTestLauncher {

    @JvmStatic
    fun run(args: Array<String>) {
        try {
            getLauncherDiscoveryRequest(args).let {
                LauncherFactory.create().apply {
                    // The listener is one object-level instance, so repeated run calls reuse it
                    // and the summary read below comes from it.
                    registerTestExecutionListeners(listener)
                    execute(it)
                }
            }

            listener.summary.apply {
                printTo(PrintWriter(System.out))
                if (testsFailedCount > 0)
                    // AssertionError is not an Exception, so it escapes the catch below and
                    // reaches the caller, while launcher failures that are Exceptions are only
                    // printed.
                    throw AssertionError("Количество непрошедших тестов: $testsFailedCount")
            }
        } catch (exception: Exception) {
            println("Ошибка: ${exception.message}")
        }
    }

    /**
     * Created once with the object and shared across all runs.
     */
    private val listener = SummaryGeneratingListener()

    private fun getLauncherDiscoveryRequest(args: Array<String>) =
        LauncherDiscoveryRequestBuilder.request().apply {
            args.forEach {
                // Any exception while handling one argument skips only that argument, with its
                // message printed, and the rest are still applied.
                try {
                    if (!it.contains("=")) {
                        println("Выражение '$it' не поддерживается")
                        return@forEach
                    }

                    // Only the first two parts are used: "class=a.B=x" selects class "a.B" and
                    // drops "x", and "class=" yields an empty value.
                    val array = it.split(Regex("=")).toTypedArray()
                    // Only the key is lowercased, so "CLASS=a.B" works but the value keeps its
                    // case.
                    val key = array[0].lowercase()
                    val value = array[1]

                    when (key) {
                        "package" -> {
                            println("Пакет '$value'")
                            selectors(DiscoverySelectors.selectPackage(value))
                        }
                        "class" -> {
                            println("Класс '$value'")
                            selectors(DiscoverySelectors.selectClass(value))
                        }
                        "method", "test" -> {
                            println("Метод '$value'")
                            selectors(DiscoverySelectors.selectMethod(value))
                        }
                        "directory" -> {
                            println("Директория '$value'")
                            selectors(DiscoverySelectors.selectClasspathRoots(setOf(Paths.get(value))))
                        }
                        "package_filter" -> {
                            println("Фильтр '$value'")
                            // A leading "!" turns the filter into an exclusion, e.g.
                            // "package_filter=!com.x" excludes package names matching "com.x".
                            if (value.startsWith("!"))
                                filters(PackageNameFilter.excludePackageNames(value.substring(1)))
                            else
                                filters(PackageNameFilter.includePackageNames(value))
                        }
                        "class_filter" -> {
                            println("Фильтр '$value'")
                            if (value.startsWith("!"))
                                // Patterns are regular expressions over fully qualified class
                                // names, e.g. "class_filter=!.*IT" excludes classes ending in IT.
                                filters(ClassNameFilter.excludeClassNamePatterns(value.substring(1)))
                            else
                                filters(ClassNameFilter.includeClassNamePatterns(value))
                        }
                        else ->
                            println("Ключ '$key' не поддерживается")
                    }
                } catch (exception: Exception) {
                    println("Ошибка в выражении '$it': ${exception.message}")
                }
            }
        }.build()

}
