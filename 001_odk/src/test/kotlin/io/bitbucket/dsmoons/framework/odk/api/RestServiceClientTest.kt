/*
 * Tests a RestServiceClientHelper subclass against a local JDK HttpServer, and once against an
 * HttpsServer with a self-signed certificate, both served by one handler. The handler echoes the
 * request's method, raw query, body, X-Client header and Content-Type back as JSON, except for
 * fixed paths that return XML, a 404, windows-1251 text, a file download or a redirect. EchoClient
 * wraps the helper's protected send methods; the fixture checks typed responses, status codes,
 * strings and files, and the outer tests check the report steps, attachments and log lines the
 * calls leave.
 */
package io.bitbucket.dsmoons.framework.odk.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.bitbucket.dsmoons.framework.odk.Assert
import io.bitbucket.dsmoons.framework.odk.Fixtures
import io.bitbucket.dsmoons.framework.odk.OdkFixture
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.apache.hc.core5.http.message.BasicClassicHttpRequest
import org.apache.hc.core5.http.message.BasicHeader
import org.apache.hc.core5.http.message.BasicNameValuePair
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the test server read from a request. */
data class Echo(var method: String = "", var query: String? = null, var body: String = "", var client: String? = null, var type: String? = null)

/**
 * Sent as a request body; the server echoes its JSON form, for example {"id":1,"items":["чай"]}.
 */
data class Order(val id: Int, val items: List<String>)

/** A user's API client: a subclass that calls the helper's protected methods. */
class EchoClient(host: String, trustAll: Boolean = false) : RestServiceClientHelper(host, trustAll, BasicHeader("X-Client", "odk")) {
    /**
     * Passing Echo as the response type maps the JSON, or the XML from /xml, into an Echo.
     */
    fun get() = sendGetRequest(Echo::class.java, "echo", listOf(BasicNameValuePair("q", "1")))
    fun getXml() = sendGetRequest(Echo::class.java, "xml")
    fun post(order: Order) = sendPostRequest(Echo::class.java, "echo", order)
    /**
     * The X-Client value "other" replaces the default "odk" given in the constructor, and the
     * fixture checks that the server saw "other".
     */
    fun put(order: Order) = sendPutRequest(Echo::class.java, "echo", order, listOf(BasicNameValuePair("X-Client", "other")))
    fun patch() = sendPatchRequest(Echo::class.java, "echo", mapOf("name" to "новое"))
    fun delete() = sendDeleteRequest(Echo::class.java, "echo/7")
    /**
     * needThrow chooses whether the 404 throws RestException; the fixture tries both.
     */
    fun missing(needThrow: Boolean) = sendGetRequest(needThrow, Echo::class.java, "missing")
    /**
     * HEAD, OPTIONS and TRACE take no response type; the fixture reads only the status and
     * headers.
     */
    fun head() = sendHeadRequest("echo")
    fun options() = sendOptionsRequest("echo")
    fun trace() = sendTraceRequest("echo")
    fun multipart(file: File) = sendPostRequestWithMultipart("echo", listOf(BasicNameValuePair("comment", "отчёт")), null, file)
    fun multipartEcho() = sendPostRequestWithMultipart(Echo::class.java, "echo", listOf(BasicNameValuePair("city", "Тверь")))
    fun form() = sendPostRequestWithFormUrlencoded("echo", listOf(BasicNameValuePair("city", "Тверь")))
    fun custom() = sendCustomRequest(Echo::class.java, "echo", BasicClassicHttpRequest("PROPFIND", "/"))
    /**
     * Untyped GETs: the fixture reads the file from /file and the decoded string from /cp1251.
     */
    fun file() = sendGetRequest("file")
    fun windows1251() = sendGetRequest("cp1251")
    /**
     * /old answers 302 to /echo?moved=1, and the Echo expected back is the one from the redirect
     * target.
     */
    fun redirect() = sendGetRequest(Echo::class.java, "old")
}

class RestServiceClientTest {

    /**
     * One server and handler serve all fixture runs; port 0 lets the system pick a free port,
     * which host reads back.
     */
    companion object {
        private val handler = HttpHandler { exchange: HttpExchange ->
            val path = exchange.requestURI.path
            // The body is read in full before answering; for GET it is empty.
            val body = exchange.requestBody.readBytes().decodeToString()
            val echo = Echo(exchange.requestMethod, exchange.requestURI.rawQuery, body,
                exchange.requestHeaders.getFirst("X-Client"), exchange.requestHeaders.getFirst("Content-Type"))
            // The path picks status, content type and body; any other path, such as /echo, gets
            // the JSON echo.
            val (status, type, answer) = when (path) {
                "/xml" -> Triple(200, "application/xml", "<Echo><method>${echo.method}</method><body>xml</body></Echo>")
                "/missing" -> Triple(404, "text/plain", "нет такого")
                "/cp1251" -> Triple(200, "text/plain", "Привет, мир")
                "/file" -> Triple(200, "text/plain", "содержимое файла").also {
                    exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"data.txt\"")
                }
                "/old" -> Triple(302, "text/plain", "").also { exchange.responseHeaders.add("Location", "/echo?moved=1") }
                else -> Triple(200, "application/json", "{\"method\":\"${echo.method}\",\"query\":${echo.query?.let { "\"$it\"" }}," +
                    "\"body\":${com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(body)},\"client\":\"${echo.client}\",\"type\":\"${echo.type}\"}")
            }
            // Only /cp1251 is encoded as windows-1251, and the charset named in Content-Type tells
            // the client how to decode it.
            val charset = if (path == "/cp1251") "windows-1251" else "utf-8"
            exchange.responseHeaders.add("Content-Type", "$type; charset=$charset")
            val bytes = answer.toByteArray(charset(charset))
            // A length of -1 tells HttpServer there is no body, used for HEAD and for empty
            // answers such as the 302.
            exchange.sendResponseHeaders(status, if (exchange.requestMethod == "HEAD" || bytes.isEmpty()) -1 else bytes.size.toLong())
            if (exchange.requestMethod != "HEAD" && bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            exchange.close()
        }
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/", handler)
            start()
        }
        val host get() = "http://127.0.0.1:${server.address.port}"

        /** An HTTPS server with a self-signed certificate that keytool makes for the test. */
        val httpsHost: String by lazy {
            val store = File("target/test-tls.p12").apply { delete() }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=bars.invalid", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
            val keys = KeyManagerFactory.getInstance("SunX509").apply {
                init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }, "changeit".toCharArray())
            }
            // No trust managers are given, so the defaults apply; this context only serves the
            // key.
            val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                // The same handler runs behind TLS, so HTTPS answers match HTTP ones.
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/", handler)
                start()
            }
            "https://127.0.0.1:${https.address.port}"
        }
    }

    class Fixture : OdkFixture() {
        @Test
        fun methods() {
            val client = EchoClient(host)
            val get = client.get()
            // GET sends no body and no Content-Type, so type is the string "null"; the query comes
            // from the parameter list and the client from the default header.
            Assert.areEqual(Echo("GET", "q=1", "", "odk", "null"), get.responseObject, "GET")
            Assert.areEqual(200, get.statusCode, "код ответа")
            Assert.areEqual("{\"id\":1,\"items\":[\"чай\"]}", client.post(Order(1, listOf("чай"))).responseObject.body, "POST")
            Assert.areEqual("other", client.put(Order(2, emptyList())).responseObject.client, "PUT с заменой заголовка")
            Assert.areEqual("{\"name\":\"новое\"}", client.patch().responseObject.body, "PATCH")
            Assert.areEqual("DELETE", client.delete().responseObject.method, "DELETE")
            // The XML fills only method and body, and the other fields keep their null defaults.
            Assert.areEqual(Echo("GET", body = "xml"), client.getXml().responseObject, "XML")
            client.close()
        }

        @Test
        fun otherRequests() {
            val client = EchoClient(host)
            Assert.areEqual(200, client.head().statusCode, "HEAD")
            Assert.contains("application/json", client.options().httpResponse.getFirstHeader("Content-Type").value, "OPTIONS")
            Assert.areEqual(200, client.trace().statusCode, "TRACE")
            // Each response with a body gives its connection back: more than the pool's 5 a route.
            repeat(3) { client.options(); client.trace() }
            val upload = File("target/upload.txt").apply { writeText("строки файла") }
            val multipart = client.multipart(upload).responseString
            // The echoed multipart body holds the file's text and the comment, and the echoed type
            // holds multipart/form-data.
            Assert.isTrue(multipart.contains("multipart/form-data") && multipart.contains("строки файла") && multipart.contains("отчёт"), "multipart")
            Assert.contains("\"client\":\"odk\"", multipart, "multipart с заголовком по умолчанию")
            val multipartEcho = client.multipartEcho().responseObject
            Assert.isTrue(multipartEcho.client == "odk" && multipartEcho.body.contains("Тверь"), "типизированный multipart")
            val form = client.form().responseString
            // The form body arrives percent-encoded, and the default X-Client header is still
            // sent.
            Assert.isTrue(form.contains("city=%D0%A2%D0%B2%D0%B5%D1%80%D1%8C") && form.contains("\"client\":\"odk\""), "form-urlencoded")
            Assert.areEqual("Привет, мир", client.windows1251().responseString, "кодировка из Content-Type")
            Assert.areEqual(200, client.custom().statusCode, "свой запрос")
            val file = client.file().file
            // The response with Content-Disposition is saved under downloads with the given file
            // name; the outer test also finds it attached.
            Assert.isTrue(file!!.path.endsWith("downloads/data.txt") && file.readText() == "содержимое файла", "файл ответа")
            Assert.areEqual("moved=1", client.redirect().responseObject.query, "редирект")
            // trustAll = true lets the client accept the self-signed certificate.
            Assert.areEqual("GET", EchoClient(httpsHost, trustAll = true).get().responseObject.method, "TLS без проверки сертификата")
        }

        @Test
        fun errorStatusThrown() {
            // runCatching keeps the exception so its status code and fullMessage, the 404 body,
            // can be checked.
            val error = runCatching { EchoClient(host).missing(true) }.exceptionOrNull()
            Assert.isTrue(error is RestException && (error.httpResponse.code == 404) && error.fullMessage == "нет такого", "RestException")
            // The outer test expects this method to fail with the service error message even
            // though the exception above was caught.
            EchoClient(host).missing(false)
        }

        @Test
        fun unknownPort() {
            // Nothing listens on port 1, so the outer test expects a failed GET step and a failed
            // test.
            EchoClient("http://127.0.0.1:1").get()
        }
    }

    @Test
    fun testRestClient() {
        val results = Fixtures.run(Fixture::class.java)
        val methods = Fixtures.passed(results, "methods")
        val step = Fixtures.step(methods, "POST-запрос к сервису")
        // The status code is recorded as a parameter of the POST step.
        assertEquals("200", Fixtures.parameter(step, "Код состояния http ответа"))

        val others = Fixtures.passed(results, "otherRequests")
        assertEquals("содержимое файла", Fixtures.attachment(others, "data.txt"))
        // The log names the full redirect target.
        assertTrue(Fixtures.attachment(others, "Лог автотеста").contains("Редирект на $host/echo?moved=1"))
    }

    @Test
    fun testErrorStatusAndUnreachableServer() {
        val results = Fixtures.run(Fixture::class.java)
        val status = Fixtures.result(results, "errorStatusThrown")
        assertEquals("failed", status["status"].asText())
        assertTrue(status["statusDetails"]["message"].asText().contains("Ошибка сервиса $host/missing: 'нет такого'"), status.toString())
        val port = Fixtures.result(results, "unknownPort")
        assertEquals("failed", port["status"].asText())
        // The failed step's name carries the full request URL.
        assertEquals("failed", Fixtures.step(port, "GET-запрос к сервису http://127.0.0.1:1/echo")["status"].asText())
    }
}
