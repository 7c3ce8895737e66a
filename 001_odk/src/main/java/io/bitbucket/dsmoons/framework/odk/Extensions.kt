/*
 * Groups Kotlin extension helpers in one object, exposed as statics for Java callers:
 * Jackson-based XML and JSON conversion, random element picking, a readable object rendering,
 * pretty-printing of JSON, XML and SQL, and small string tweaks. Mappers, transformers and
 * formatters are created anew inside the calls that use them, so calls share no state.
 * objectToString builds on serializeToJsonString. The three pretty-printers log any exception at
 * debug level and return the input unchanged.
 */
package io.bitbucket.dsmoons.framework.odk

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import java.io.StringReader
import java.io.StringWriter
import java.util.Locale
import java.util.Random
import javax.xml.XMLConstants
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.apache.openjpa.lib.jdbc.SQLFormatter
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST", "unused")
object Extensions {

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> T.serializeToXmlString(): String {
        val xmlMapper = XmlMapper()
        return xmlMapper.writeValueAsString(this)
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> String.deserializeFromXml(returnType: Class<T>): T {
        val xmlMapper = XmlMapper()
        return xmlMapper.readValue(this, returnType)
    }

    @JvmStatic
    @JvmOverloads
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> T.serializeToJsonString(useStdBeanNaming: Boolean = false): String {
        // Dates are written as ISO text rather than numeric timestamps, objects with no properties
        // become {} instead of throwing, and enums are written through toString().
        val objectMapper = ObjectMapper()
        objectMapper.registerModule(JavaTimeModule())
        objectMapper.registerModule(Jdk8Module())
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        // Standard bean naming changes names taken from getters, e.g. getURL gives "URL" instead
        // of the default "url".
        if (useStdBeanNaming)
            objectMapper.enable(MapperFeature.USE_STD_BEAN_NAMING)
        return objectMapper.writeValueAsString(this)
    }

    @JvmStatic
    @JvmOverloads
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> String.deserializeFromJson(returnType: Class<T>, ignoreUnknownProperties: Boolean = false): T {
        val objectMapper = ObjectMapper()
        // By default, a JSON property with no matching field makes readValue throw; the flag turns
        // that off. Enum constants are matched regardless of case.
        if (ignoreUnknownProperties)
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        objectMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
        objectMapper.registerModule(JavaTimeModule())
        objectMapper.registerModule(Jdk8Module())
        return objectMapper.readValue(this, returnType)
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> Collection<T>?.getRandomElement(): T? =
        if (isNullOrEmpty()) null else this!!.toList()[Random().nextInt(this.size)]

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> Array<T>?.getRandomElement(): T? =
        if (isNullOrEmpty()) null else this!![Random().nextInt(this.size)]

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun <T> T?.objectToString(): String {
        return if (this == null) "null" else {
            // A Point with x=1 and y=2 serializes to {"x":1,"y":2}, and the brace swap below turns
            // the result into Point("x":1,"y":2).
            var objString = this.serializeToJsonString()
            // Фигурные скобки json-объекта заменяем на круглые
            if (objString.startsWith("{")) objString = objString.replaceFirst("{", "(")
            if (objString.endsWith("}")) objString = objString.substring(0, objString.length - 1) + ")"
            // Output that is not a JSON object, such as a quoted string, gets a separating space
            // after the class name instead of parentheses.
            if (!objString.startsWith("(")) objString = " $objString"
            "${this!!.javaClass.simpleName.trim()}$objString"
        }
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun String.prettyPrintJsonString(): String {
        return try {
            // Text over 10000 characters skips formatting. A leading "[" selects array parsing and
            // anything else is parsed as an object, so leading whitespace before "[" fails and
            // falls through to the catch. Output is indented by 4.
            if (this.length > 10000)
                this // если длина текста большая, то возвращаем исходную строку
            else if (this.startsWith("["))
                JSONArray(this).toString(4).trim()
            else
                JSONObject(this).toString(4).trim()
        } catch (e: Exception) {
            Logger.debug("Ошибка метода prettyPrintJsonString:${System.lineSeparator()}${e.message}")
            this // возвращаем исходную строку на случай если произошла ошибка
        }
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun String.prettyPrintXmlString(): String {
        return try {
            val xmlInput = StreamSource(StringReader(this))
            val xmlOutput = StreamResult(StringWriter())
            val transformerFactory = TransformerFactory.newInstance()
            // Sets the indentation width used by the transformer that this factory creates.
            transformerFactory.setAttribute("indent-number", 4)
            // Запрещаем доступ к внешним DTD и таблицам стилей
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            // Without a stylesheet this is an identity transform, copying the input to the output
            // with indentation switched on.
            val transformer = transformerFactory.newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.transform(xmlInput, xmlOutput)
            xmlOutput.writer.toString()
        } catch (e: Exception) {
            Logger.debug("Ошибка метода prettyPrintXmlString:${System.lineSeparator()}${e.message}")
            this // возвращаем исходную строку на случай если произошла ошибка
        }
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun String.prettyPrintSqlString(): String {
        return try {
            // The OpenJPA formatter splits the statement into indented lines, and trailing
            // whitespace is trimmed.
            SQLFormatter().prettyPrint(this).toString().trim()
        } catch (e: Exception) {
            Logger.debug("Ошибка метода prettyPrintSqlString:${System.lineSeparator()}${e.message}")
            this // возвращаем исходную строку на случай если произошла ошибка
        }
    }

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    fun String?.clearNonNumberChars() = this.orEmpty().replace("[^\\d]".toRegex(), "")

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    internal fun String.getFirstSymbols(symbolsCount: Int) =
        if (this.length > symbolsCount) "${this.substring(0, symbolsCount).trim()}..." else this

    @JvmStatic
    @Deprecated("Метод перемещен в класс ContentHelper")
    internal fun String.toSnakeCase() =
        this.replace("([A-Z])".toRegex(), "_$1").removePrefix("_").lowercase(Locale.getDefault())

    /**
     * Only fields declared on this class are checked, not inherited ones. The match is a substring
     * test on the annotation's text form, so any annotation whose rendering contains the simple
     * name counts.
     */
    @Deprecated("Метод перемещен в класс ContentHelper")
    internal fun <T1, T2> Class<T1>.fieldsContainsAnnotation(annotationClass: Class<T2>): Boolean =
        this.declaredFields.any { it.annotations.any { ann -> ann.toString().contains(annotationClass.simpleName) } }

}
