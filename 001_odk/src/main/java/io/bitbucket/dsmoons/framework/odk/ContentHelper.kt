/*
 * Shared helpers for the rest of the package: random strings and epoch timestamps, Base64 and file
 * reading, Jackson-based JSON and XML conversion with pretty printing, text formatting, folder
 * walking and small exception helpers, plus a nested object that builds JavaScript snippets. Each
 * JSON or XML call builds its own mapper, so no mapper state is shared between calls.
 * objectToString builds on serializeToJsonString, and createFilePath combines timestamp with
 * randomString. Apart from eol, the object holds no mutable state, and the methods can be called
 * in any order.
 */
package io.bitbucket.dsmoons.framework.odk

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Calendar
import java.util.Random
import java.util.function.Consumer
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.apache.commons.lang3.ClassUtils
import org.apache.commons.lang3.RandomStringUtils
import org.json.JSONObject

@Suppress("unused")
object ContentHelper {

    /**
     * The Unicode byte order mark, U+FEFF, as a char constant.
     */
    const val BOM = 65279.toChar()
    /**
     * The platform line separator, used to join log text and the lines of the JavaScript snippets
     * below.
     */
    internal val eol = System.lineSeparator()

    @JvmStatic
    val timestamp: String get() = Instant.now().epochSecond.toString()

    @JvmStatic
    @JvmOverloads
    fun randomString(count: Int, withUpperCase: Boolean = false): String {
        // Uses a secure random source; the characters come from letters and digits, and mixed case
        // is lowered unless the caller asks to keep it.
        val result = RandomStringUtils.secure().nextAlphanumeric(count)
        return if (withUpperCase) result else result.lowercase()
    }

    @JvmStatic
    fun base64ToString(base64: String) = Base64.getDecoder().decode(base64).decodeToString()

    @JvmStatic
    fun fileToString(filePath: String): String = File(filePath).fileToString()

    @JvmStatic
    fun Class<*>.isPrimitiveOrWrapperOrString(): Boolean = ClassUtils.isPrimitiveOrWrapper(this) || (this == String::class.java)

    @JvmStatic
    fun File.fileToString(charset: Charset = StandardCharsets.UTF_8): String = readText(charset)

    /**
     * Kotlin's toByteArray encodes as UTF-8 before Base64 encoding.
     */
    @JvmStatic
    fun String.toBase64String(): String = Base64.getEncoder().encodeToString(toByteArray())

    @JvmStatic
    @Throws(IOException::class)
    fun File.toBase64String(charset: Charset = StandardCharsets.UTF_8): String = fileToString(charset).toBase64String()

    @JvmStatic
    @Throws(IOException::class)
    fun <T> T.serializeToXmlString(): String {
        // A plain XmlMapper without the Kotlin or java.time modules that the JSON methods
        // register.
        val mapper = XmlMapper()
        return mapper.writeValueAsString(this)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun <T> String.deserializeFromXml(returnType: Class<T>): T {
        val mapper = XmlMapper()
        return mapper.readValue(this, returnType)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun <T> T.serializeToJsonString(useStdBeanNaming: Boolean = false): String {
        // Dates are written as ISO text rather than numbers, objects with no properties become {}
        // instead of failing, and enums use toString(). Every Kotlin null-handling feature is off,
        // so nulls stay null. The reflection cache belongs to this mapper, which is rebuilt on
        // every call.
        val builder = JsonMapper
            .builder()
            .addModule(JavaTimeModule())
            .addModule(Jdk8Module())
            .addModule(
                KotlinModule
                    .Builder()
                    .withReflectionCacheSize(512)
                    .configure(KotlinFeature.NullToEmptyCollection, false)
                    .configure(KotlinFeature.NullToEmptyMap, false)
                    .configure(KotlinFeature.NullIsSameAsDefault, false)
                    .configure(KotlinFeature.SingletonSupport, false)
                    .configure(KotlinFeature.StrictNullChecks, false)
                    .build()
            )
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        // With standard bean naming, a getter such as getURL maps to "URL" instead of "url".
        if (useStdBeanNaming) {
            builder.enable(MapperFeature.USE_STD_BEAN_NAMING)
        }
        val mapper = builder.build()
        return mapper.writeValueAsString(this)
    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun <T> String.deserializeFromJson(returnType: Class<T>, ignoreUnknownProperties: Boolean = false): T {
        // The builder is changed in place, so the optional configure call needs no reassignment
        // before the chain below continues on it.
        val builder = JsonMapper
            .builder()
        if (ignoreUnknownProperties) {
            builder.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
        return builder
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .addModule(JavaTimeModule())
            .addModule(Jdk8Module())
            .addModule(
                KotlinModule
                    .Builder()
                    .withReflectionCacheSize(512)
                    .configure(KotlinFeature.NullToEmptyCollection, false)
                    .configure(KotlinFeature.NullToEmptyMap, false)
                    .configure(KotlinFeature.NullIsSameAsDefault, false)
                    .configure(KotlinFeature.SingletonSupport, false)
                    .configure(KotlinFeature.StrictNullChecks, false)
                    .build()
            )
            .build()
            .readValue(this, returnType)
    }

    @JvmStatic
    fun <T> Collection<T>?.getRandomElement(): T? {
        if (this.isNullOrEmpty()) {
            return null
        }
        // The collection is copied to a list so that it can be indexed, and a new Random is made
        // on each call.
        return this.toList()[Random().nextInt(this.size)]
    }

    @JvmStatic
    fun <T> Array<T>?.getRandomElement(): T? {
        if (this.isNullOrEmpty()) {
            return null
        }
        return this[Random().nextInt(this.size)]
    }

    @JvmStatic
    fun <T> T.objectToString(): String {
        // Without this check, the serializer and the class lookup below would be reached with a
        // null receiver.
        if (this == null) {
            return "null"
        }
        return try {
            // Example: a data class Point(x=1, y=2) gives {"x":1,"y":2}, which becomes
            // Point("x":1,"y":2). The string "abc" gives "\"abc\"" and becomes String "abc". A
            // list [1,2] becomes ArrayList [1,2].
            var objString = this.serializeToJsonString()
            if (objString.startsWith("{")) {
                objString = objString.replaceFirst("{", "(")
            }
            if (objString.endsWith("}")) {
                objString = objString.dropLast(1) + ")"
            }
            // Output that is not a JSON object, such as a number, string or array, is separated
            // from the class name by a space.
            if (!objString.startsWith("(")) {
                objString = " $objString"
            }
            "${this!!::class.java.simpleName.trim()}$objString"
        } catch (exception: Exception) {
            // Any serialization failure is only logged, and the object's own toString() is
            // returned instead.
            Logger.debug("Ошибка метода objectToString", exception)
            this.toString()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun String.prettyPrintJsonString(maxTextLength: Int = 10000): String {
        // Text longer than the limit is returned untouched, with no parsing attempted.
        if (this.length > maxTextLength) {
            return this
        }
        return try {
            // Only a top-level JSON object parses here. An array or invalid text throws, which is
            // logged, and the input comes back unchanged.
            JSONObject(this).toString(4)
        } catch (exception: Exception) {
            Logger.debug("Ошибка метода prettyPrintJsonString:$eol${exception.message}")
            this
        }
    }

    @JvmStatic
    fun String.prettyPrintXmlString(): String {
        return try {
            val xmlInput = StreamSource(StringReader(this))
            val xmlOutput = StreamResult(StringWriter())
            // An identity transform copies the parsed XML to a string writer, and the indent
            // settings make it re-indent the output.
            val factory = TransformerFactory.newInstance()
            factory.setAttribute("indent-number", 4)
            // The JAXP external-access properties are set on the factory before newTransformer,
            // since they apply to transformers created from it afterwards.
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "")
            val transformer = factory.newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.transform(xmlInput, xmlOutput)
            xmlOutput.writer.toString()
        } catch (exception: Exception) {
            Logger.debug("Ошибка метода prettyPrintXmlString:$eol${exception.message}")
            this
        }
    }

    @JvmStatic
    fun String?.clearNonNumberChars(): String = (this ?: "").replace("\\D".toRegex(), "")

    @JvmStatic
    internal fun Duration.durationToString() = toString()
        .replace("PT", "")
        .replace("H", " ч ")
        .replace("M", " мин ")
        .replace("S", " с")

    internal fun String.getFirstSymbols(symbolsCount: Int): String {
        // Example: "hello world" with a count of 6 cuts to "hello ", which is trimmed to "hello"
        // and given "..." at the end. Text at or under the limit is returned as is.
        return if (this.length > symbolsCount) this.substring(0, symbolsCount).trim() + "..." else this
    }

    internal fun createAttachmentsFolder() {
        try {
            val dir = File(SettingsHelper.attachmentsFolder)
            if (!dir.exists()) {
                // A false result from mkdirs is ignored without a message. Only exceptions are
                // rethrown, wrapped in Error, so callers that catch Exception will not catch them.
                val createDir = dir.mkdirs()
                if (createDir) {
                    val time = SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(Calendar.getInstance().time)
                    println("[[$time: Создана директория ${dir.absolutePath}]]")
                }
            }
        } catch (exception: Exception) {
            throw Error("Не удалось создать директорию", exception)
        }
    }

    internal fun createFilePath(): String {
        // The result has the form name-epochSeconds-xyz, where the last part is three random
        // lowercase letters or digits.
        return "${Assert.name}-${timestamp}-${randomString(3)}"
    }

    /**
     * The value returned by Logger.info is passed to AllureHelper.startStep, and that call's
     * result is returned.
     */
    internal fun createStepAndLogIt(logMessage: String): String = AllureHelper.startStep(Logger.info(logMessage))

    internal val isDebugMode: Boolean
        get() {
            return try {
                // True only when the JVM was started with the JDWP debugging agent among its input
                // arguments; any failure counts as false.
                ManagementFactory.getRuntimeMXBean().inputArguments.toString().contains("-agentlib:jdwp")
            } catch (ignored: Exception) {
                false
            }
        }

    // Applies the consumer to every subfolder first, then to the folder itself
    internal fun doWithFolderAndSubfolders(path: String, consumer: Consumer<String>) {
        val directory = File(path)
        if (directory.isDirectory) {
            directory.list()?.forEach {
                val subdirectory = "$path${File.separator}$it"
                if (File(subdirectory).isDirectory) {
                    doWithFolderAndSubfolders(subdirectory, consumer)
                }
            }
        }
        // The consumer runs for the given path even when it is not a directory. Its exceptions are
        // swallowed, so one failing folder does not stop its parent from being processed; list()
        // returning null only skips the recursion.
        consumer.tryWithIgnoreException { it.accept(path) }
    }

    internal fun String.snakeCase(): String =
        this.replace("([A-Z])".toRegex(), "_$1").removePrefix("_").lowercase()

    internal fun <T> T.tryWithIgnoreException(func: (target: T) -> Unit) {
        try {
            // Only Exception subclasses are swallowed; Errors and other Throwables still
            // propagate.
            func(this)
        } catch (ignored: Exception) {
        }
    }

    internal fun Throwable.throwIt(): Nothing = throw this

    /**
     * Throws the receiver when cause is true and returns null otherwise.
     */
    internal fun Throwable.throwIf(cause: Boolean): Nothing? = this.takeIf { cause }?.throwIt()

    /**
     * Each function returns script text for a caller that executes it, passing the target element
     * as arguments[0] and any extra values as the later arguments.
     */
    object JavaScripts {

        internal fun getUserAgent() = "return window.navigator.userAgent"

        internal fun bodyParentNodeScrollWidth() = "return document.body.parentNode.scrollWidth"

        internal fun bodyParentNodeScrollHeight() = "return document.body.parentNode.scrollHeight"

        // An element with a non-empty id yields //tag[@id="..."] at once. Otherwise the script
        // climbs to body and adds a 1-based index counted only over preceding sibling elements
        // with the same tag, so the third li among its siblings ends in /li[3].
        internal fun getXPath(): String {
            return "getXPath = function(node) { ${eol}" +
                    "    if (node.id !== '') { ${eol}" +
                    "        return '//' + node.tagName.toLowerCase() + '[@id=\"' + node.id + '\"]' ${eol}" +
                    "    } ${eol}" +
                    "    if (node === document.body) { ${eol}" +
                    "        return node.tagName.toLowerCase() ${eol}" +
                    "    } ${eol}" +
                    "    var nodeCount = 0; ${eol}" +
                    "    var childNodes = node.parentNode.childNodes; ${eol}" +
                    "    for (var i = 0; i < childNodes.length; i++) { ${eol}" +
                    "        var currentNode = childNodes[i]; ${eol}" +
                    "        if (currentNode === node) { ${eol}" +
                    "            return getXPath(node.parentNode) + '/' + node.tagName.toLowerCase() + '[' + (nodeCount + 1) + ']' ${eol}" +
                    "        } ${eol}" +
                    "        if (currentNode.nodeType === 1 && currentNode.tagName.toLowerCase() === node.tagName.toLowerCase()) { ${eol}" +
                    "            nodeCount++ ${eol}" +
                    "        } ${eol}" +
                    "    } ${eol}" +
                    "}; ${eol}" +
                    "return getXPath(arguments[0]);"
        }

        // Scales the whole body by arguments[0] and anchors the scaling at the top-left corner, so
        // the page does not move from its origin.
        internal fun transform() =  "document.body.style.transform = 'scale(' + arguments[0] + ')';${eol}" +
                           "document.body.style.transformOrigin = '0 0';"

        internal fun scrollToCenter() = "arguments[0].scrollIntoView({behavior: 'auto', block: 'center'})"

        internal fun scrollToTop() = "arguments[0].scrollIntoView(true)"

        internal fun scrollToBottom() = "arguments[0].scrollIntoView(false)"

        // Builds a synthetic click that bubbles and can be cancelled, then dispatches it directly
        // on arguments[0].
        internal fun mouseEventClick(): String =
            "var object = arguments[0]; $eol" +
                    "var theEvent = document.createEvent(\"MouseEvent\"); $eol" +
                    "theEvent.initMouseEvent(\"click\", true, true, window, 0, 0, 0, 0, 0, false, false, false, false, 0, null); $eol" +
                    "object.dispatchEvent(theEvent);"

        internal fun documentReadyState() = "return document.readyState == 'complete'"

        // The name and value are inserted verbatim between single quotes in the script text.
        internal fun setAttribute(attributeName: String, attributeValue: String): String = "arguments[0].setAttribute('$attributeName','$attributeValue');"

        internal fun removeAttribute(attributeName: String) = "arguments[0].removeAttribute('$attributeName');"

        internal fun setValue() = "return (function(e, t) { e.value = t;}) (arguments[0], arguments[1]);"

        // Replaces the whole style attribute with this one property, so any earlier inline styles
        // are dropped.
        internal fun setAttributeStyle(propertyName: String, propertyValue: String): String = "arguments[0].setAttribute('style','$propertyName: $propertyValue');"

        internal fun innerHTML() = "return arguments[0].innerHTML;"

        internal fun innerText() = "return arguments[0].innerText;"

        internal fun tagName() = "return arguments[0].tagName.toLowerCase();"

        // The xpath is inserted without quotes, so the caller must pass it already written as a
        // JavaScript string literal, such as '//div'.
        internal fun getElementByXpath(xpath: String) = "return document.evaluate($xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;"

        internal fun windowOpen() = "window.open()"
    }
}
