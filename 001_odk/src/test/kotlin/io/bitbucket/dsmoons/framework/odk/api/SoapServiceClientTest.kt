/*
 * Publishes a calculator web service with Apache CXF on a free local port, once open and once
 * behind a WS-Security UsernameToken check, and calls it through CalculatorClient, a
 * SoapServiceClientHelper subclass. Both endpoints start while the companion object initializes,
 * before any test runs. The Fixture tests are not asserted on directly: the outer tests run them
 * through Fixtures.run and inspect the recorded results, so wrongPassword, unknownOperation and
 * timeout are meant to end failed or broken.
 */
package io.bitbucket.dsmoons.framework.odk.api

import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.Fixtures
import io.bitbucket.dsmoons.framework.odk.OdkFixture
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Callable
import javax.annotation.Resource
import javax.jws.WebMethod
import javax.jws.WebParam
import javax.jws.WebService
import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import javax.xml.namespace.QName
import javax.xml.ws.Service
import javax.xml.ws.WebServiceContext
import javax.xml.ws.handler.MessageContext
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean
import org.apache.cxf.jaxws.JaxWsServerFactoryBean
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor
import org.apache.wss4j.common.ext.WSPasswordCallback
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Service contract shared by the server factory and every client port; its namespace must equal
 * the one in the QName built by CalculatorClient.port.
 */
@WebService(targetNamespace = "http://odk.test/calculator")
interface Calculator {
    @WebMethod
    fun add(@WebParam(name = "a") a: Int, @WebParam(name = "b") b: Int): Int

    @WebMethod
    fun greet(@WebParam(name = "name") name: String): String

    @WebMethod
    fun pause(@WebParam(name = "millis") millis: Int): Int
}

@WebService(endpointInterface = "io.bitbucket.dsmoons.framework.odk.api.Calculator", targetNamespace = "http://odk.test/calculator",
    serviceName = "CalculatorService", portName = "CalculatorPort")
class CalculatorEndpoint : Calculator {
    /**
     * The runtime injects the request context into this backing field; greet reads it with !!, so
     * it must be set whenever an operation runs.
     */
    @field:Resource
    var context: WebServiceContext? = null

    override fun add(a: Int, b: Int) = a + b

    override fun greet(name: String): String {
        @Suppress("UNCHECKED_CAST")
        val headers = context!!.messageContext[MessageContext.HTTP_REQUEST_HEADERS] as Map<String, List<String>>
        return "Привет, $name; X-Trace=${headers["X-Trace"]?.first()}"
    }

    /**
     * Sleeps for millis and returns it; the timeout test asks for 2000 ms against a 300 ms client
     * timeout.
     */
    override fun pause(millis: Int): Int = millis.also { Thread.sleep(it.toLong()) }
}

/** A user's SOAP client: the port is built from the endpoint's WSDL in the service lambda. */
class CalculatorClient : SoapServiceClientHelper {
    constructor(address: String, timeout: Int = 0) : super(port(address), timeout)
    constructor(address: String, user: String, password: String) : super(port(address), user, password)
    constructor(port: Callable<Any>) : super(port)

    companion object {
        // The Callable defers fetching address?wsdl and building the port until the helper calls
        // it.
        fun port(address: String) = Callable<Any> {
            Service.create(URL("$address?wsdl"), QName("http://odk.test/calculator", "CalculatorService")).getPort(Calculator::class.java)
        }
    }

    fun add(a: Int, b: Int) = getResponse<Int>("add", a, b)
    /**
     * The map reaches the endpoint as an HTTP request header: the operations test checks that
     * X-Trace=42 comes back.
     */
    fun greet(name: String) = getResponse<String>("greet", hashMapOf("X-Trace" to mutableListOf("42")), name)
    fun pause(millis: Int) = getResponse<Int>("pause", millis)
    /**
     * multiply is not on Calculator, so unknownOperation is expected to end broken with "Не найден
     * метод multiply".
     */
    fun unknown() = getResponse<Int>("multiply", 2, 3)
}

class SoapServiceClientTest {

    companion object {
        private fun publish(path: String, secured: Boolean): String {
            val address = "http://127.0.0.1:$port/$path"
            JaxWsServerFactoryBean().apply {
                serviceClass = Calculator::class.java
                serviceBean = CalculatorEndpoint()
                this.address = address
                // The password callback supplies "secret" only for user "tester", so the secured
                // endpoint accepts just tester/secret; wrongPassword sends "wrong" and is expected
                // to fail.
                if (secured) inInterceptors.add(WSS4JInInterceptor(mapOf(
                    "action" to "UsernameToken",
                    "passwordCallbackRef" to CallbackHandler { callbacks: Array<Callback> ->
                        (callbacks.first() as WSPasswordCallback).let { if (it.identifier == "tester") it.password = "secret" }
                    }
                )))
            }.create()
            return address
        }

        /**
         * Binding port 0 picks a free port, which is released at once and reused for both
         * endpoints. Companion properties initialize in declaration order, so this must stay above
         * open and secured or publish would read 0.
         */
        private val port = ServerSocket(0).use { it.localPort }
        val open = publish("calculator", false)
        val secured = publish("secured", true)
    }

    class Fixture : OdkFixture() {
        @Test
        fun operations() {
            val sum = CalculatorClient(open).add(2, 3)
            Assert.areEqual(5, sum.responseObject, "сумма")
            Assert.areEqual(200, sum.statusCode, "код ответа")
            Assert.contains("<return>5</return>", sum.responseString, "ответ")
            Assert.contains("text/xml", sum.headers["Content-Type"].toString(), "заголовки ответа")
            Assert.areEqual("Привет, Анна; X-Trace=42", CalculatorClient(open).greet("Анна").responseObject, "заголовок запроса")
            Assert.areEqual(7, CalculatorClient(secured, "tester", "secret").add(3, 4).responseObject, "UsernameToken")
            // A port built from the interface alone: its schema's address "schema1.xsd" has no '#'.
            val codeFirst = Callable<Any> { JaxWsProxyFactoryBean().apply { serviceClass = Calculator::class.java; address = open }.create() }
            Assert.areEqual(9, CalculatorClient(codeFirst).add(4, 5).responseObject, "порт без WSDL")
        }

        @Test
        fun wrongPassword() {
            CalculatorClient(secured, "tester", "wrong").add(1, 1)
        }

        @Test
        fun unknownOperation() {
            CalculatorClient(open).unknown()
        }

        @Test
        fun timeout() {
            CalculatorClient(open, timeout = 300).pause(2000)
        }
    }

    @Test
    fun testSoapClient() {
        val results = Fixtures.run(Fixture::class.java)
        val ok = Fixtures.passed(results, "operations")
        // The step name embeds the WSDL address, so it changes with the random port; its
        // parameters hold the request XML and the HTTP status.
        val step = Fixtures.step(ok, "Запрос к методу add сервиса $open?wsdl")
        assertTrue(Fixtures.parameter(step, "Запрос").contains("<a>2</a>"))
        assertEquals("200", Fixtures.parameter(step, "Код состояния http ответа"))
    }

    @Test
    fun testSecurityUnknownOperationAndTimeout() {
        val results = Fixtures.run(Fixture::class.java)
        val wrong = Fixtures.result(results, "wrongPassword")
        assertEquals("failed", wrong["status"].asText())
        assertEquals("failed", Fixtures.step(wrong, "Запрос к методу add")["status"].asText())
        val unknown = Fixtures.result(results, "unknownOperation")
        assertEquals("broken", unknown["status"].asText())
        assertTrue(unknown["statusDetails"]["message"].asText().contains("Не найден метод multiply"))
        val timeout = Fixtures.result(results, "timeout")
        assertEquals("failed", timeout["status"].asText())
        assertTrue(Fixtures.attachment(timeout, "Лог автотеста").contains("java.net.http.HttpTimeoutException"))
    }
}
