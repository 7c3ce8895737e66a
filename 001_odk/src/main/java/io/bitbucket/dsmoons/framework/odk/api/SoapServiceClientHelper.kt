/*
 * Wraps a SOAP service proxy from Apache CXF so that a subclass can call any of its methods by
 * name through reflection. Each call becomes an Allure step, and the request, response, headers
 * and HTTP status are attached to it and logged. The proxy is built lazily from the supplied
 * Callable, and setSettings then configures redirects, timeouts, the two logging interceptors and,
 * with the credentials constructor, a WS-Security UsernameToken. getResponse passes its step id to
 * both interceptors before invoking the method, then builds SoapResponse from the fields the
 * in-interceptor filled while handling the reply. The interceptors keep this state in fields of
 * this helper's single pair of instances, so every call on one helper shares them.
 */
package io.bitbucket.dsmoons.framework.odk.api

import io.bitbucket.dsmoons.framework.odk.ContentHelper.prettyPrintXmlString
import io.bitbucket.dsmoons.framework.odk.AllureHelper
import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.ContentHelper
import io.bitbucket.dsmoons.framework.odk.Logger
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import java.util.concurrent.Callable
import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import org.apache.cxf.endpoint.Client
import org.apache.cxf.ext.logging.LoggingInInterceptor
import org.apache.cxf.ext.logging.LoggingOutInterceptor
import org.apache.cxf.frontend.ClientProxy
import org.apache.cxf.io.CacheAndWriteOutputStream
import org.apache.cxf.io.CachedOutputStream
import org.apache.cxf.io.CachedOutputStreamCallback
import org.apache.cxf.message.Message
import org.apache.cxf.transport.http.HTTPConduit
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor
import org.apache.wss4j.common.ext.WSPasswordCallback

/**
 * getResponse is protected, so subclasses call it to expose the service's operations.
 */
@Suppress("unused")
open class SoapServiceClientHelper @JvmOverloads constructor(
    private val serviceLambda: Callable<Any>,
    private val timeout: Int = 0
) {
    /**
     * Set by setSettings and read by setHeaders; until the service is built it is null and headers
     * are skipped without error.
     */
    private var client: Client? = null
    private var user: String = ""
    private var password: String = ""
    /**
     * Replaced by the credentials constructor; used only when isAuth is true.
     */
    private var passwordType: String = "PasswordDigest"
    /**
     * Only the credentials constructor sets this; setSettings reads it on the first service build,
     * after construction has finished.
     */
    private var isAuth = false
    private var service: Any? = null
    /**
     * One instance serves every call, so its fields hold the data of the latest reply it handled.
     */
    private val inInterceptor = CustomSoapInInterceptor(Logger.log)
    private val outInterceptor = CustomSoapOutInterceptor(Logger.log)
    /**
     * Null until setSettings succeeds; it is the service name used in step names and error
     * messages.
     */
    private var serviceLink: String? = null

    /**
     * GET метод сервиса.
     * Вернёт [SoapResponse] типизированный объект.
     * @param vararg requests их количество и типо должны соответствовать аргументам метода.
     */
    protected fun <T> getResponse(method: String, vararg request: Any): SoapResponse<T> =
        getResponse(false, method, hashMapOf(), *request)

    /**
     * GET метод сервиса.
     * Вернёт [SoapResponse] типизированный объект.
     * @param [headers] добавить хидеры.
     * @param vararg requests их количество и типо должны соответствовать аргументам метода.
     */
    protected fun <T> getResponse(
        method: String, headers: HashMap<String, MutableList<String>>, vararg request: Any
    ): SoapResponse<T> = getResponse(false, method, headers, *request)

    /**
     * GET метод сервиса.
     * Вернёт [SoapResponse] типизированный объект.
     * @param needThrow выбросить или скрыть ошибку.
     * @param vararg requests их количество и типо должны соответствовать аргументам метода.
     */
    @Throws(Exception::class)
    protected fun <T> getResponse(
        needThrow: Boolean,
        method: String,
        vararg request: Any
    ): SoapResponse<T> = getResponse(needThrow, method, hashMapOf(), *request)

    /**
     * GET метод сервиса.
     * Вернёт [SoapResponse] типизированный объект.
     * @param needThrow выбросить или скрыть ошибку.
     * @param [headers] добавить хидеры.
     * @param requests их количество и типо должны соответствовать аргументам метода.
     */
    @Throws(Exception::class)
    protected fun <T> getResponse(
        needThrow: Boolean, method: String, headers: HashMap<String, MutableList<String>>, vararg requests: Any
    ): SoapResponse<T> {
        // Builds the service first so that serviceLink is known before it goes into the step name.
        if (serviceLink == null) {
            try {
                getService(null)
            } catch (e: Exception) {
                Assert.handleException(e)
            }
        }

        val stepName = "Запрос к методу $method сервиса $serviceLink"
        setMessage(stepName)
        val stepId = AllureHelper.startStep(stepName)

        // Picks the first public method with this name and this parameter count, so overloads with
        // the same count are not told apart by type. If nothing matches, first throws and the
        // catch reports the method as not found.
        val callingMethod = try {
            getService(null).javaClass.methods.first {
                it.name == method && it.parameterTypes.size == requests.size
            }
        } catch (e: Exception) {
            Assert.handleException(stepId, e, "Не найден метод $method сервиса $serviceLink")
        }

        val response: Any?
        try {
            // Runs before every invoke, so the empty map from the shorter overloads replaces
            // headers left from an earlier call.
            setHeaders(headers)
            // Passing stepId makes both interceptors attach this exchange's request and reply to
            // the current step.
            response = callingMethod.invoke(getService(stepId), *requests)
        } catch (e: Exception) {
            // Reflection wraps anything the proxy throws, such as a SOAP fault, in
            // InvocationTargetException, so the cause is unwrapped. A cause that is not an
            // Exception goes to handleException instead of the cast.
            val exception = if (e is InvocationTargetException && e.cause != null) {
                if (e.cause !is Exception) Assert.handleException(stepId, e.cause!!)
                e.cause as Exception
            } else e

            if (needThrow) {
                // The step is closed as passed and the exception goes to the caller, not to
                // Assert.fail.
                AllureHelper.stopStepAsPassed(stepId)
                throw exception
            }
            // With needThrow false, the step is failed here rather than returned to the caller.
            Assert.fail(stepId, exception)
        }
        AllureHelper.stopStepAsPassed(stepId)
        // These values come from inInterceptor, which handled the reply during invoke; the cast is
        // unchecked, so a wrong T only fails where the value is used.
        @Suppress("UNCHECKED_CAST")
        return SoapResponse<T>(
            inInterceptor.message,
            inInterceptor.code,
            inInterceptor.headers,
            inInterceptor.payload,
            response as T
        )
    }

    /**
     * A null stepId builds or returns the service without binding the interceptors to a step.
     */
    private fun getService(stepId: String?): Any {
        if (this.service == null) {
            try {
                // Stored only once its settings are made, so a failed attempt is not reused bare.
                service = serviceLambda.call().also { setSettings(it) }
            } catch (e: Exception) {
                Assert.handleException(e, "Ошибка создания сервиса из $serviceLink")
            }
        }
        if (stepId != null) {
            inInterceptor.setStepId(stepId)
            outInterceptor.setStepId(stepId)
        }
        return service!!
    }

    private fun setSettings(serviceObject: Any) {
        // Gives the CXF Client behind the generated proxy, which holds the endpoint and conduit
        // configured below.
        val clientProxy = ClientProxy.getClient(serviceObject)
        val service = clientProxy.endpoint.service

        // Cuts the URI from its last '#', so "svc.wsdl#types" becomes "svc.wsdl". A URI without
        // '#', such as "schema1.xsd" of a port built with no WSDL, stays as it is.
        serviceLink =
            service.serviceInfos.first().schemas.first().schema.sourceURI!!.substringBeforeLast("#")

        @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
        (clientProxy.conduit as HTTPConduit).client.apply {
            isAutoRedirect = true
            // The value is in milliseconds and applies to connect, request and receive, so 30000
            // gives 30 seconds each. Zero or a negative value leaves CXF's defaults.
            timeout.takeIf { it > 0 }
                ?.let {
                    connectionTimeout = it.toLong()
                    connectionRequestTimeout = it.toLong()
                    receiveTimeout = it.toLong()
                }
        }

        val endpoint = clientProxy.endpoint
        // The same interceptor sits in the normal and fault chains, so fault replies are captured
        // like normal ones.
        endpoint.inFaultInterceptors.add(inInterceptor)
        endpoint.inInterceptors.add(inInterceptor)
        endpoint.outFaultInterceptors.add(outInterceptor)
        endpoint.outInterceptors.add(outInterceptor)
        val outInterceptors = endpoint.outInterceptors
        // The WSS4J settings add a UsernameToken for user; the password is supplied through the
        // callback handler, not in the map.
        if (isAuth) outInterceptors.add(
            WSS4JOutInterceptor(
                mapOf(
                    "user" to user,
                    "passwordType" to passwordType,
                    "passwordCallbackRef" to ClientPasswordHandler(password),
                    "action" to "UsernameToken"
                )
            )
        )
        // Kept so that setHeaders can reach the request context.
        this@SoapServiceClientHelper.client = clientProxy
    }

    private class ClientPasswordHandler(private val pass: String) : CallbackHandler {
        override fun handle(callbacks: Array<out Callback>) {
            // Only the first callback is filled, with the password given at construction.
            val pc = callbacks.first() as WSPasswordCallback
            pc.password = pass
        }
    }

    private fun setHeaders(headers: HashMap<String, MutableList<String>>) {
        try {
            // Protocol headers placed in the request context are sent as HTTP headers of the next
            // request; a failure is only logged, and the call proceeds.
            client?.requestContext?.put(Message.PROTOCOL_HEADERS, headers)
        } catch (e: Exception) {
            Logger.warn("Ошибка добавления заголовков", e)
        }
    }

    /**
     * The text becomes the label printed before the request body in the log.
     */
    private fun setMessage(message: String) {
        outInterceptor.setMessage(message)
    }


    @Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
    private class CustomSoapInInterceptor internal constructor(private val log: ch.qos.logback.classic.Logger) :
        LoggingInInterceptor() {
        /**
         * These lateinit fields are unset until the first reply is handled, and reading them
         * earlier throws.
         */
        lateinit var message: Message
        lateinit var headers: TreeMap<String, List<String>>
        lateinit var payload: String
        var code: Int = 0
        private var stepId: String? = null

        override fun handleMessage(message: Message) {
            this.message = message

            try {
                val messageDump = StringBuilder()
                // Falls back to UTF-8 when the reply has no encoding or an empty one.
                val encoding = (message.get(Message.ENCODING) as String?).takeUnless { it.isNullOrEmpty() }
                    ?: StandardCharsets.UTF_8.name()
                val cos: CachedOutputStream = message.getContent(CachedOutputStream::class.java)
                // The inherited limit caps how much of the cached body is copied.
                cos.writeCacheTo(messageDump, encoding, this.limit.toLong())
                cos.close()

                // Any failure in this try block is only logged, and fields not yet reassigned keep
                // the previous reply's values.
                this.payload = messageDump.toString()
                @Suppress("UNCHECKED_CAST")
                this.headers = try {
                    // If the headers cannot be cast to a TreeMap, an empty map is used instead.
                    message.get(Message.PROTOCOL_HEADERS) as TreeMap<String, List<String>>
                } catch (e: Exception) {
                    TreeMap()
                }
                // A missing or non-numeric response code becomes 0.
                this.code = message[Message.RESPONSE_CODE]?.toString()?.toIntOrNull() ?: 0

                stepId?.let { stepId ->
                    AllureHelper.setParameterToStep("Код состояния http ответа", code, stepId)
                    if (headers.isNotEmpty()) AllureHelper.setParameterToStep("Заголовки ответа", headers.toString(), stepId)
                    AllureHelper.setParameterToStep("Ответ", payload, stepId)
                    // Cleared after one use, so a later reply without a new step id is not
                    // attached to this step.
                    this.stepId = null
                }

                log.info(
                    "Ответ от сервиса:${ContentHelper.eol + payload.prettyPrintXmlString().trim()}" + if (headers.isNotEmpty()) {
                        ContentHelper.eol + "Заголовки ответа:$headers"
                    } else {
                        ContentHelper.eol + "Код состояния http: $code"
                    }
                )
            } catch (e: Exception) {
                log.warn("Ошибка handleMessage в CxfSoapInInterceptor", e)
            }

            // The inherited logging runs after the capture above.
            super.handleMessage(message)
        }

        override fun handleFault(message: Message) {
            // Fault replies take the same capture path as normal ones.
            handleMessage(message)
        }

        fun setStepId(stepId: String?) {
            this.stepId = stepId
        }
    }

    private class CustomSoapOutInterceptor internal constructor(private val log: ch.qos.logback.classic.Logger) :
        LoggingOutInterceptor() {
        private var stepId: String? = null
        private var message = ""

        /**
         * Wraps the output stream so that the body is cached while it is written. Logging waits
         * for onClose, when the whole body is known.
         */
        override fun handleMessage(message: Message) {
            val headers = message[Message.PROTOCOL_HEADERS]?.toString()

            val os = CacheAndWriteOutputStream(message.getContent(OutputStream::class.java))
            message.setContent(OutputStream::class.java, os)
            // The callback keeps copies of the step id and label as they are when the request is
            // sent.
            val newCallback = LoggingCallback(stepId, this.message, headers)
            os.registerCallback(newCallback)
        }

        inner class LoggingCallback(var stepId: String?, val message: String, val headers: String?) :
            CachedOutputStreamCallback {
            override fun onFlush(cos: CachedOutputStream) {}

            override fun onClose(stream: CachedOutputStream) {
                try {
                    val stringBuilder = StringBuilder()
                    // limit here is the enclosing LoggingOutInterceptor's limit, reached through
                    // the inner class.
                    stream.writeCacheTo(stringBuilder, limit.toLong())
                    val messageDump = stringBuilder.toString()

                    log.info(
                        message + ":" + ContentHelper.eol + messageDump.prettyPrintXmlString().trim() + (headers?.let { ContentHelper.eol + "Заголовки запроса:" + headers }
                            ?: "")
                    )
                    stepId?.let { stepId ->
                        if (!headers.isNullOrEmpty()) AllureHelper.setParameterToStep(
                            "Заголовки запроса",
                            headers,
                            stepId
                        )
                        AllureHelper.setParameterToStep("Запрос", messageDump, stepId)
                        // This clears only the callback's copy; the interceptor's own stepId
                        // changes only through setStepId.
                        this.stepId = null
                    }
                } catch (e: Exception) {
                    log.warn("Ошибка handleMessage в CxfSoapOutInterceptor", e)
                }
            }
        }

        internal fun setStepId(stepId: String?) {
            this.stepId = stepId
        }

        /**
         * getResponse sets this per call, before it starts the step.
         */
        internal fun setMessage(message: String) {
            this.message = message
        }
    }

    /**
     * SOAP клиент.
     *
     * @param [serviceLambda] лямбда возвращающая сервис.
     * @param user пользователь.
     * @param password пароль.
     * @param timeout таймаут http ответа сервиса.
     */
    @JvmOverloads constructor(
        serviceLambda: Callable<Any>,
        user: String,
        password: String,
        passwordType: String = "PasswordDigest",
        timeout: Int = 0
    ) : this(serviceLambda, timeout) {
        // This body runs after the primary constructor; the values take effect when setSettings
        // builds the service on first use.
        this.isAuth = true
        this.passwordType = passwordType
        this.user = user
        this.password = password
    }
}
