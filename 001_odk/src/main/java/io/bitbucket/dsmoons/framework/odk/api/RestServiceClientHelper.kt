/*
 * Base class for test-side HTTP API clients built on Apache HttpClient 5 that records every call
 * as an Allure step and in the log. Each send method builds the URI with getUri, merges the
 * constructor's default headers with per-call ones in getRequestHeaders, opens a step and sends
 * through one of three private helpers that time executeOpen. It then reads the whole body into
 * bytes and either decodes it to text or saves it as a downloaded file. The typed overloads also
 * map a 2xx body onto the requested class and turn other codes into RestException or a failed
 * step. All sends share one lazily built CloseableHttpClient, so TLS and builder settings must be
 * in place before the first request, and close() releases it.
 */
package io.bitbucket.dsmoons.framework.odk.api

import com.fasterxml.jackson.databind.json.JsonMapper
import io.bitbucket.dsmoons.framework.odk.AllureHelper
import io.bitbucket.dsmoons.framework.odk.AllureHelper.stopStepAsPassed
import io.bitbucket.dsmoons.framework.odk.Assert.fail
import io.bitbucket.dsmoons.framework.odk.Assert.handleException
import io.bitbucket.dsmoons.framework.odk.ContentHelper.createFilePath
import io.bitbucket.dsmoons.framework.odk.ContentHelper.deserializeFromJson
import io.bitbucket.dsmoons.framework.odk.ContentHelper.deserializeFromXml
import io.bitbucket.dsmoons.framework.odk.ContentHelper.eol
import io.bitbucket.dsmoons.framework.odk.ContentHelper.getFirstSymbols
import io.bitbucket.dsmoons.framework.odk.ContentHelper.timestamp
import io.bitbucket.dsmoons.framework.odk.ContentHelper.objectToString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.prettyPrintJsonString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.randomString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.serializeToJsonString
import io.bitbucket.dsmoons.framework.odk.ContentHelper.throwIf
import io.bitbucket.dsmoons.framework.odk.ContentHelper.tryWithIgnoreException
import io.bitbucket.dsmoons.framework.odk.Logger
import io.bitbucket.dsmoons.framework.odk.SettingsHelper.downloadsFolder
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.StringUtils
import org.apache.cxf.attachment.ContentDisposition
import org.apache.hc.client5.http.classic.methods.HttpDelete
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpHead
import org.apache.hc.client5.http.classic.methods.HttpOptions
import org.apache.hc.client5.http.classic.methods.HttpPatch
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpPut
import org.apache.hc.client5.http.classic.methods.HttpTrace
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity
import org.apache.hc.client5.http.entity.mime.FileBody
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder
import org.apache.hc.client5.http.entity.mime.StringBody
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier
import org.apache.hc.client5.http.ssl.TrustAllStrategy
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.ContentType
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.NameValuePair
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.http.io.entity.StringEntity
import org.apache.hc.core5.http.message.BasicClassicHttpRequest
import org.apache.hc.core5.http.message.BasicHeader
import org.apache.hc.core5.net.URIBuilder
import org.apache.hc.core5.ssl.SSLContexts
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.time.Duration
import javax.net.ssl.SSLContext

/**
 * Subclasses call the protected send methods. host is the base that every method path is appended
 * to. When trustAllCertificates is true, the client accepts any server certificate and skips host
 * name checks. defaultHeaders go into every request unless a per-call header with the same name,
 * compared case-insensitively, replaces them.
 */
open class RestServiceClientHelper(
    host: String,
    trustAllCertificates: Boolean,
    vararg defaultHeaders: NameValuePair
) {
    /**
     * Labels for Allure step parameters. The header label gets a 1-based suffix when a response
     * has several headers, and the status code label is added on most steps.
     */
    private val responseHeaderMessage = "Заголовок ответа"
    private val responseStatusCodeMessage = "Код состояния http ответа"

    /**
     * Kept as mutable copies so the fluent setters below can change them. trustAllCertificates
     * matters only until getHttpClient has built the client.
     */
    private var host: String = host
    private var trustAllCertificates: Boolean = trustAllCertificates
    private var defaultHeaders: Array<out NameValuePair> = defaultHeaders
    private val jsonTypes = listOf("application/json")
    /**
     * A 2xx body is parsed as XML by getResponseObject when its Content-Type mime type is one of
     * these. The mime type is lowercased before the lookup, so "Text/XML" matches too.
     */
    private val xmlTypes = listOf("application/xml", "text/xml")

    @Deprecated("Устарело")
    private var sslContext: SSLContext? = null
    /**
     * getHttpClient calls this on the builder and ignores its return value, so it must change the
     * builder it receives. It runs after the redirect strategy is set, so it can replace it. It
     * runs before the trust-all connection manager, which would override a connection manager set
     * here.
     */
    private var httpClientBuilderFunc: ((builder: HttpClientBuilder) -> HttpClientBuilder)? = null

    @Deprecated("Устарело")
    private var trustSelfSignedCertificates: Boolean = false
    /**
     * When set, this mapper is used instead of serializeToJsonString for request bodies, and the
     * deserialize mapper below instead of deserializeFromJson for non-XML 2xx bodies.
     */
    private var serializeObjectMapper: JsonMapper? = null
    private var deserializeObjectMapper: JsonMapper? = null
    /**
     * Read only by requestToString when serializeObjectMapper is not set.
     */
    private var useStdBeanNamingForSerialization: Boolean = true
    /**
     * When false, the serialized body is still sent, but it is neither logged nor added to the
     * Allure step.
     */
    private var logRequestString: Boolean = true

    /**
     * Created on first use by getHttpClient and reused by every request after that.
     */
    private var httpClient: CloseableHttpClient? = null

    /**
     * The secondary constructors all delegate with trustAllCertificates set to false;
     * setTrustAllCertificates can still change it before the first request.
     */
    constructor(host: String, vararg defaultHeaders: NameValuePair) :
            this(host, false, *defaultHeaders)

    @Deprecated("Устарело. Используйте конструктор, принимающий настройку для HttpClient")
    constructor(host: String, sslContext: SSLContext, vararg defaultHeaders: NameValuePair) :
            this(host, false, *defaultHeaders) {
        this.sslContext = sslContext
    }

    /**
     * Lets a subclass adjust the HttpClientBuilder before the client is built; see
     * httpClientBuilderFunc for the order this function runs in.
     */
    constructor(host: String, httpClientBuilderFunc: (builder: HttpClientBuilder) -> HttpClientBuilder, vararg defaultHeaders: NameValuePair) :
            this(host, false, *defaultHeaders) {
        this.httpClientBuilderFunc = httpClientBuilderFunc
    }

    /**
     * Builds the client once: a custom builder with RedirectStrategy, then the optional builder
     * function, then, if trustAllCertificates is true, a pooling connection manager whose TLS
     * strategy trusts every certificate and uses NoopHostnameVerifier. Later calls return the
     * cached instance, so changing trustAllCertificates or the builder function after the first
     * request has no effect.
     */
    private fun getHttpClient(): CloseableHttpClient {
        if (httpClient == null) {
            val builder = HttpClients.custom()
            builder.setRedirectStrategy(RedirectStrategy())
            httpClientBuilderFunc?.invoke(builder)
            if (trustAllCertificates) {
                val context = SSLContexts.custom()
                    .loadTrustMaterial(TrustAllStrategy())
                    .build()
                val connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(DefaultClientTlsStrategy(context, HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier()))
                    .build()
                builder.setConnectionManager(connectionManager)
            }
            httpClient = builder.build()
        }

        return httpClient!!
    }

    /**
     * Errors from closing are swallowed by tryWithIgnoreException. Does nothing if no request was
     * ever sent, since the client is then still null.
     */
    fun close() {
        httpClient?.let { it.tryWithIgnoreException { it.close() } }
    }

    /**
     * These fluent setters return this so calls can be chained. They are protected, so only
     * subclasses configure the client.
     */
    protected fun turnOffLoggingRequestString(): RestServiceClientHelper {
        logRequestString = false
        return this
    }

    protected fun setUseStdBeanNamingForSerialization(useStdBeanNaming: Boolean): RestServiceClientHelper {
        this.useStdBeanNamingForSerialization = useStdBeanNaming
        return this
    }

    /**
     * Takes effect only if called before the first request, because getHttpClient reads the TLS
     * setting once when it builds the client.
     */
    protected fun setTrustAllCertificates(trust: Boolean): RestServiceClientHelper {
        this.trustAllCertificates = trust
        return this
    }

    @Deprecated("Устарело. Используйте метод setTrustAllCertificates или задайте keystore с нужным сертификатом")
    protected fun setTrustSelfSignedCertificates(trust: Boolean): RestServiceClientHelper {
        this.trustSelfSignedCertificates = trust
        return this
    }

    protected fun setSerializeJsonMapper(mapper: JsonMapper): RestServiceClientHelper {
        this.serializeObjectMapper = mapper
        return this
    }

    protected fun setDeserializeJsonMapper(mapper: JsonMapper): RestServiceClientHelper {
        this.deserializeObjectMapper = mapper
        return this
    }

    /**
     * Untyped DELETE. The body is read fully. If a Content-Disposition header is present, the body
     * is saved as a file and attached to the step; otherwise it is decoded to text, which fills
     * both the text and the object slot of the result. The status is not checked, so any code
     * returns normally. Only transport failures fail the step.
     */
    @JvmOverloads
    protected fun sendDeleteRequest(
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method, queryParameters)
        val message = "DELETE-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpDelete(url), requestHeaders, false)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        // The entity stream is read to its end here, before the step is closed. The raw bytes are
        // kept in the result alongside the decoded text.
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            line,
            responseTime,
            file
        )
    }

    /**
     * Same as the needThrow overload with needThrow = false, so a non-2xx status fails the step
     * instead of throwing.
     */
    @JvmOverloads
    protected fun <T> sendDeleteRequest(
        responseClass: Class<T>,
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        return sendDeleteRequest(false, responseClass, method, queryParameters, headers)
    }

    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendDeleteRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        val url = getUri(method, queryParameters)
        val message = "DELETE-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpDelete(url), requestHeaders, needThrow)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        // With the default searchHtml, decoding also attaches the body as an HTML page when the
        // Content-Type is text/html.
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * Untyped GET. Unlike DELETE, PATCH and PUT, the object slot of the result holds a bare Any()
     * instead of the text.
     */
    @JvmOverloads
    protected fun sendGetRequest(
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method, queryParameters)
        val message = "GET-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpGet(url), requestHeaders, false)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            Any(),
            responseTime,
            file
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    @JvmOverloads
    protected fun <T> sendGetRequest(
        responseClass: Class<T>,
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        return sendGetRequest(false, responseClass, method, queryParameters, headers)
    }

    /**
     * Typed GET with the same status and exception handling as the typed DELETE.
     */
    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendGetRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        val url = getUri(method, queryParameters)
        val message = "GET-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpGet(url), requestHeaders, needThrow)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * HEAD returns no body, so only the headers and status are logged. The result carries an empty
     * byte array and empty text.
     */
    @JvmOverloads
    protected fun sendHeadRequest(
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method, queryParameters)
        val message = "HEAD-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpHead(url), requestHeaders, false)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val headers = response.headers
        Logger.info("Ответ от сервиса:${eol}Заголовки:${eol}${headers.joinToString(eol)}$eol" +
                "Код состояния http: $statusCode")
        // A single header goes under the plain label. Several are numbered from 1: three headers
        // become "Заголовок ответа 1" to "Заголовок ответа 3". With no headers, nothing is added.
        if (headers.size == 1) {
            AllureHelper.setParameterToStep(responseHeaderMessage, headers.first(), id)
        }
        if (headers.size > 1) {
            headers.forEachIndexed { i, it ->
                AllureHelper.setParameterToStep("$responseHeaderMessage ${i + 1}", it, id)
            }
        }
        Logger.debug(response)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            ByteArray(0),
            statusCode,
            "",
            Any(),
            responseTime
        )
    }

    /**
     * Same flow as HEAD, except that the entity is consumed before returning, since a TRACE
     * response can carry a body.
     */
    @JvmOverloads
    protected fun sendTraceRequest(
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method, queryParameters)
        val message = "TRACE-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpTrace(url), requestHeaders, false)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val headers = response.headers
        Logger.info("Ответ от сервиса:${eol}Заголовки:${eol}${headers.joinToString(eol)}$eol" +
                "Код состояния http: $statusCode")
        if (headers.size == 1) {
            AllureHelper.setParameterToStep(responseHeaderMessage, headers.first(), id)
        }
        if (headers.size > 1) {
            headers.forEachIndexed { i, it ->
                AllureHelper.setParameterToStep("$responseHeaderMessage ${i + 1}", it, id)
            }
        }
        // Reading the entity to its end lets the pooled connection be reused. The content itself
        // is thrown away, so the result holds no body.
        EntityUtils.consume(response.entity)
        Logger.debug(response)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            ByteArray(0),
            statusCode,
            "",
            Any(),
            responseTime
        )
    }

    /**
     * Same flow as TRACE, sent as an OPTIONS request.
     */
    @JvmOverloads
    protected fun sendOptionsRequest(
        method: String,
        queryParameters: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method, queryParameters)
        val message = "OPTIONS-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info("$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}")
        val (responseTime, response) = sendHttpMethodForHttpResponse(id, HttpOptions(url), requestHeaders, false)
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val headers = response.headers
        Logger.info("Ответ от сервиса:${eol}Заголовки:${eol}${headers.joinToString(eol)}$eol" +
                "Код состояния http: $statusCode")
        if (headers.size == 1) {
            AllureHelper.setParameterToStep(responseHeaderMessage, headers.first(), id)
        }
        if (headers.size > 1) {
            headers.forEachIndexed { i, it ->
                AllureHelper.setParameterToStep("$responseHeaderMessage ${i + 1}", it, id)
            }
        }
        EntityUtils.consume(response.entity)
        Logger.debug(response)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            ByteArray(0),
            statusCode,
            "",
            Any(),
            responseTime
        )
    }

    /**
     * Untyped PATCH. requestToString serializes the request object, which is sent as a UTF-8
     * string entity; a null request sends no body. No query parameters are taken here, so any
     * query must already be part of method.
     */
    @JvmOverloads
    protected fun sendPatchRequest(method: String, request: Any? = null, headers: List<NameValuePair>? = null):
            RestResponse<*> {
        val url = getUri(method)
        val message = "PATCH-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        // Serialized once and reused for the step parameter, the pretty-printed log and the
        // entity, so all three show the same text.
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            "$message${
                if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "")
                else ""
            }${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}"
        )
        // needThrow is false, so a transport failure fails the step rather than reaching the
        // caller.
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPatch(url),
            requestHeaders,
            false,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            line,
            responseTime,
            file
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    @JvmOverloads
    protected fun <T> sendPatchRequest(
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        return sendPatchRequest(false, responseClass, method, request, headers)
    }

    /**
     * Typed PATCH. The request is handled as in the untyped overload and the response as in the
     * typed DELETE.
     */
    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendPatchRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        val url = getUri(method)
        val message = "PATCH-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            message + (if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "") else "") +
                    if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""
        )
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPatch(url),
            requestHeaders,
            needThrow,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * Untyped POST. The body is built as for PATCH, and the object slot of the result is Any(), as
     * for GET.
     */
    @JvmOverloads
    protected fun sendPostRequest(method: String, request: Any? = null, headers: List<NameValuePair>? = null):
            RestResponse<*> {
        val url = getUri(method)
        val message = "POST-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            "$message${
                if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "")
                else ""
            }${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}"
        )
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPost(url),
            requestHeaders,
            false,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            Any(),
            responseTime,
            file
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    @JvmOverloads
    protected fun <T> sendPostRequest(
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        return sendPostRequest(false, responseClass, method, request, headers)
    }

    /**
     * Typed POST. A serialized body is sent, and the response is handled as in the typed DELETE.
     */
    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendPostRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        val url = getUri(method)
        val message = "POST-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            message + (if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "") else "") +
                    if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""
        )
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPost(url),
            requestHeaders,
            needThrow,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * Отправка запроса с multipart/form-data
     */
    @JvmOverloads
    protected fun sendPostRequestWithMultipart(
        method: String,
        formData: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null,
        file: File? = null
    ):
            RestResponse<*> {
        // Form fields become UTF-8 text parts and the optional file becomes a part named "file".
        // The uploaded file is attached to the step before sending, so it is in the report even if
        // the call fails.
        val url = getUri(method)
        val message = "POST-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        if (formData != null) AllureHelper.setParameterToStep("form data", formData, id)
        if (file != null) AllureHelper.setParameterToStep("Файл запроса", file.name, id)
        if (file != null) AllureHelper.addAttachment(file)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            "$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}" +
                    (if (formData != null) "${eol}Form data: $formData" else "") +
                    if (file != null) "${eol}Файл: ${file.absolutePath}" else ""
        )
        val (responseTime, response) = sendPostWithMultipartForHttpResponse(
            id,
            url,
            formData,
            requestHeaders,
            file,
            false
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        // Named file2 because file already holds the uploaded file. file2 is the one saved from a
        // response that has Content-Disposition.
        val (file2, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            Any(),
            responseTime,
            file2
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    @JvmOverloads
    protected fun <T> sendPostRequestWithMultipart(
        responseClass: Class<T>, method: String, formData: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null, file: File? = null
    ): RestResponse<T> {
        return sendPostRequestWithMultipart(false, responseClass, method, formData, headers, file)
    }

    /**
     * Typed multipart POST. The parts are built as in the untyped overload, and the response is
     * mapped as in the typed DELETE.
     */
    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendPostRequestWithMultipart(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        formData: List<NameValuePair>? = null,
        headers: List<NameValuePair>? = null,
        file: File? = null
    ): RestResponse<T> {
        val url = getUri(method)
        val message = "POST-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        if (formData != null) AllureHelper.setParameterToStep("form data", formData, id)
        if (file != null) {
            AllureHelper.setParameterToStep("Файл запроса", file.name, id)
            AllureHelper.addAttachment(file)
        }
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            message + (if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else "") +
                    (if (formData != null) "${eol}Form data: $formData" else "") +
                    if (file != null) "${eol}Файл: ${file.absolutePath}" else ""
        )
        val (responseTime, response) = sendPostWithMultipartForHttpResponse(
            id,
            url,
            formData,
            requestHeaders,
            file,
            needThrow
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * The pairs are sent form-urlencoded in UTF-8. data is required; an empty list sends an empty
     * body.
     */
    @JvmOverloads
    protected fun sendPostRequestWithFormUrlencoded(
        method: String, data: List<NameValuePair>,
        headers: List<NameValuePair>? = null
    ): RestResponse<*> {
        val url = getUri(method)
        val message = "POST-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        AllureHelper.setParameterToStep("data", data, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            "$message${if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""}$eol" +
                    "Data: $data"
        )
        val (responseTime, response) = sendPostWithFormUrlencodedForHttpResponse(
            id,
            url,
            data,
            requestHeaders,
            false
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            Any(),
            responseTime,
            file
        )
    }

    /**
     * Untyped PUT. Unlike the other untyped senders, it is declared RestResponse<String>, and the
     * decoded text fills the object slot.
     */
    @JvmOverloads
    protected fun sendPutRequest(method: String, request: Any? = null, headers: List<NameValuePair>? = null):
            RestResponse<String> {
        val url = getUri(method)
        val message = "PUT-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("Запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            message + (if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "") else "") +
                    if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""
        )
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPut(url),
            requestHeaders,
            false,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val (file, line) = getLineOrFileFromResponse(response, contentByteArray, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            line,
            responseTime,
            file
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    @JvmOverloads
    protected fun <T> sendPutRequest(
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        return sendPutRequest(false, responseClass, method, request, headers)
    }

    /**
     * Typed PUT. The body is built as for PATCH and the response mapped as in the typed DELETE.
     */
    @JvmOverloads
    @Throws(RestException::class)
    protected fun <T> sendPutRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        request: Any? = null,
        headers: List<NameValuePair>? = null
    ): RestResponse<T> {
        val url = getUri(method)
        val message = "PUT-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        val requestStr = requestToString(request)
        if (logRequestString && requestStr != null) AllureHelper.setParameterToStep("Запрос", requestStr, id)
        val requestHeaders = getRequestHeaders(headers)
        Logger.info(
            message + (if (logRequestString) (requestStr?.let { "$eol${it.prettyPrintJsonString()}" } ?: "") else "") +
                    if (requestHeaders.isNotEmpty()) "${eol}Заголовки: $requestHeaders" else ""
        )
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            HttpPut(url),
            requestHeaders,
            needThrow,
            requestStr
        )
        val statusCode = response.code
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * Sends a request object built by the caller, such as one carrying its own entity or method.
     * Only the default headers are added. The response is rendered with objectToString and its
     * entity consumed, so the result holds empty content and text.
     */
    protected fun sendCustomRequest(method: String, request: BasicClassicHttpRequest):
            RestResponse<*> {
        val url = getUri(method)
        val message = "Пользовательский ${request.method}-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        // Any URI already set on request is replaced, so the target always comes from host and
        // method.
        request.uri = url
        Logger.info(message)
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            request,
            getRequestHeaders(null),
            false
        )
        val statusCode = response.code
        val respString = response.objectToString()
        // The entity is consumed only after objectToString has rendered the response.
        EntityUtils.consume(response.entity)
        Logger.info("Ответ от сервиса:$eol$respString")
        AllureHelper.setParameterToStep(responseStatusCodeMessage, statusCode, id)
            .setParameterToStep("Ответ от сервиса", respString, id)
            .stopStepAsPassed(id)
        return RestResponse(
            response,
            ByteArray(0),
            statusCode,
            "",
            Any(),
            responseTime
        )
    }

    /**
     * Delegates with needThrow = false.
     */
    protected fun <T> sendCustomRequest(
        responseClass: Class<T>,
        method: String,
        request: BasicClassicHttpRequest
    ): RestResponse<T> {
        return sendCustomRequest(false, responseClass, method, request)
    }

    /**
     * Typed custom request. Unlike the untyped form, it reads and decodes the body and maps it
     * with getResponseObject. The status code is logged but not added as a step parameter.
     */
    protected fun <T> sendCustomRequest(
        needThrow: Boolean,
        responseClass: Class<T>,
        method: String,
        request: BasicClassicHttpRequest
    ): RestResponse<T> {
        val url = getUri(method)
        val message = "Пользовательский ${request.method}-запрос к сервису $url"
        val id = AllureHelper.startStep(message)
        request.uri = url
        Logger.info(message)
        val (responseTime, response) = sendHttpMethodForHttpResponse(
            id,
            request,
            getRequestHeaders(null),
            needThrow
        )
        val statusCode = response.code
        val contentByteArray = response.entity.content.readBytes()
        val line = getLineFromResponse(response, contentByteArray, id)
        val responseObject = getResponseObject(url, response, line, responseClass, needThrow, id)
        stopStepAsPassed(id)
        return RestResponse(
            response,
            contentByteArray,
            statusCode,
            line,
            responseObject,
            responseTime
        )
    }

    /**
     * Builds an extended filename value of the form charset'locale'percent-encoded-name.
     * URLEncoder turns spaces into "+", so they are replaced with "%20". A literal "+" is already
     * encoded as "%2B" and is unaffected. For "my report.pdf" with UTF-8 and no locale, the header
     * reads attachment; filename*=UTF-8''my%20report.pdf.
     */
    @JvmOverloads
    protected fun createContentDispositionHeader(
        file: File, charset: Charset = StandardCharsets.UTF_8, locale: String = ""
    ): BasicHeader {
        return BasicHeader(
            "Content-Disposition",
            "attachment; filename*=$charset'$locale'" + URLEncoder.encode(file.name, charset).replace("+", "%20")
        )
    }

    /**
     * GETs an absolute link directly, not through host, with the default headers and under the
     * caller's step. The body is saved in the downloads folder. The status is not checked, so an
     * error body is saved as well. Returns null if the file cannot be written.
     */
    internal fun downloadAsFile(link: String, stepId: String): File? {
        val url = URI(link)

        val (_, response) = sendHttpMethodForHttpResponse(
            stepId,
            HttpGet(url),
            getRequestHeaders(null),
            false
        )
        createDownloadsFolder()
        return try {
            val name = try {
                // The last segment of the URL path becomes the name, so ".../files/a.txt" gives
                // "a.txt". A path ending in "/" gives an empty name, so the target is the folder
                // itself, the write fails and null is returned.
                FilenameUtils.getName(url.path)
            } catch (e: Exception) {
                Logger.debug(e.message)
                getTempFileName()
            }
            // The path is built by plain concatenation, so downloadsFolder must end with a
            // separator. An existing file with the same name is overwritten.
            val f: File? = File(downloadsFolder + name)
            f?.writeBytes(response.entity.content.readBytes())
            f
        } catch (exception: Exception) {
            Logger.debug(exception.message)
            null
        }
    }

    /**
     * The shared send path for requests with an optional string body. It returns the elapsed time
     * and the open response. The caller must read or consume the entity.
     */
    private fun sendHttpMethodForHttpResponse(
        id: String, httpRequest: BasicClassicHttpRequest, headers: List<NameValuePair>?, needThrow: Boolean,
        request: String? = null
    ): Pair<Duration, CloseableHttpResponse> {
        val start: Long
        val stop: Long
        var response: ClassicHttpResponse? = null
        try {
            // In this class, only PATCH, POST and PUT pass a body, which is encoded as UTF-8.
            if (request != null)
                httpRequest.entity = StringEntity(request, StandardCharsets.UTF_8)
            setRequestHeaders(httpRequest, headers, id)
            // Timing covers executeOpen only. Callers read the body afterwards, so its transfer is
            // not included. For example, start 1000 and stop 1250 give 250 ms.
            start = System.currentTimeMillis()
            // HttpHost.create takes the scheme, host and port from the request URI, so each
            // request goes to the host in its own absolute URI.
            response =
                getHttpClient().executeOpen(HttpHost.create(httpRequest.uri), httpRequest, null)
            stop = System.currentTimeMillis()
        } catch (exception: Exception) {
            // throwIf rethrows when needThrow is true. Otherwise fail reports the failed step and
            // does not return, which is why start and stop count as assigned after the catch.
            exception.throwIf(needThrow)
            fail(id, exception)
        }
        val time = Duration.ofMillis(stop - start)
        // The cast relies on the client returning a CloseableHttpResponse from executeOpen.
        return Pair(time, response as CloseableHttpResponse)
    }

    /**
     * Builds and sends a multipart POST. It times and reports failures the same way as
     * sendHttpMethodForHttpResponse.
     */
    private fun sendPostWithMultipartForHttpResponse(
        id: String, uri: URI, data: List<NameValuePair>?,
        headers: List<NameValuePair>?, file: File?, needThrow: Boolean
    ): Pair<Duration, CloseableHttpResponse> {
        val start: Long
        val stop: Long
        var response: ClassicHttpResponse? = null
        try {
            val post = HttpPost(uri)
            // String parts are typed multipart/form-data with UTF-8, so non-ASCII values keep
            // their bytes. The file part takes FileBody's default binary content type and the
            // file's own name.
            val builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.LEGACY)
            data?.forEach {
                builder.addPart(
                    it.name,
                    StringBody(it.value, ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8))
                )
            }
            if (file != null)
                builder.addPart("file", FileBody(file))
            post.entity = builder.build()
            // Headers are set after the entity. A Content-Type among them is sent instead of the
            // entity's own, which declares the multipart boundary.
            setRequestHeaders(post, headers, id)
            start = System.currentTimeMillis()
            response =
                getHttpClient().executeOpen(HttpHost.create(post.uri), post, null)
            stop = System.currentTimeMillis()
        } catch (exception: Exception) {
            exception.throwIf(needThrow)
            fail(id, exception)
        }
        val time = Duration.ofMillis(stop - start)
        return Pair(time, response as CloseableHttpResponse)
    }

    /**
     * Sends data as an application/x-www-form-urlencoded POST. It is timed and handled like the
     * other send helpers.
     */
    private fun sendPostWithFormUrlencodedForHttpResponse(
        id: String, uri: URI, data: List<NameValuePair>,
        headers: List<NameValuePair>?, needThrow: Boolean
    ): Pair<Duration, CloseableHttpResponse> {
        val start: Long
        val stop: Long
        var response: ClassicHttpResponse? = null
        try {
            val post = HttpPost(uri)
            // Spaces become "+" and reserved characters are percent-encoded, so name "a b" with
            // value "x&y" is sent as a+b=x%26y.
            post.entity = UrlEncodedFormEntity(data, StandardCharsets.UTF_8)
            setRequestHeaders(post, headers, id)
            start = System.currentTimeMillis()
            response =
                getHttpClient().executeOpen(HttpHost.create(post.uri), post, null)
            stop = System.currentTimeMillis()
        } catch (exception: Exception) {
            exception.throwIf(needThrow)
            fail(id, exception)
        }
        val time = Duration.ofMillis(stop - start)
        return Pair(time, response as CloseableHttpResponse)
    }

    private fun getUri(method: String, params: List<NameValuePair>? = null): URI {
        return try {
            val u = URIBuilder("$host/$method".replace("///", "/")
                    .replace("//", "/").replace(":/", "://"))
            // setParameters replaces the whole query. A query already written into method is
            // dropped when params is non-empty, and kept when params is null or empty.
            if (!params.isNullOrEmpty()) u.setParameters(params)
            u.build()
        } catch (exception: Exception) {
            handleException(exception)
        }
    }

    /**
     * setHeader replaces earlier values with the same name, so if the merged list holds "Accept:
     * a" and then "Accept: b", only "Accept: b" is sent. The list is shown on the step only when
     * it is non-empty.
     */
    private fun setRequestHeaders(
        request: BasicClassicHttpRequest,
        headers: List<NameValuePair>?,
        id: String
    ) {
        if (headers != null) {
            if (headers.isNotEmpty())
                AllureHelper.setParameterToStep("Заголовки запроса", headers, id)

            headers.forEach {
                request.setHeader(it.name, it.value)
            }
        }
    }

    /**
     * Copies the defaults, drops every default whose name matches a passed header ignoring case,
     * then appends the passed headers. Defaults [Authorization, Accept: json] with [accept: xml]
     * give [Authorization, accept: xml]. A null or empty list returns a copy of the defaults, so
     * defaultHeaders itself is never changed.
     */
    private fun getRequestHeaders(headers: List<NameValuePair>?): List<NameValuePair> {
        val defaultHeadersList: MutableList<NameValuePair> = ArrayList(defaultHeaders.toList())
        headers?.forEach { header ->
            defaultHeadersList.removeAll { it.name.equals(header.name, true) }
        }

        if (headers != null && headers.isNotEmpty()) {
            defaultHeadersList.addAll(headers)
        }
        return defaultHeadersList
    }

    /**
     * Decodes the body with the charset from the entity's Content-Type, then logs it
     * pretty-printed with the status and sets it as the "Ответ" step parameter. A decoding or
     * logging error goes to fail.
     */
    private fun getLineFromResponse(
        response: CloseableHttpResponse,
        content: ByteArray,
        id: String,
        searchHtml: Boolean = true
    ): String {
        val line = try {
            val charset = try {
                // Without a charset parameter, getCharset returns the UTF-8 default. A missing
                // Content-Type makes parse return null, and the resulting exception is caught, so
                // UTF-8 is used then as well.
                ContentType.parse(response.entity.contentType).getCharset(StandardCharsets.UTF_8)
            } catch (exception: Exception) {
                StandardCharsets.UTF_8
            }
            val line = String(content, charset)
            Logger.info(
                "Ответ от сервиса:${eol}${line.prettyPrintJsonString()}$eol" +
                        "Код состояния http: ${response.code}"
            )
            AllureHelper.setParameterToStep("Ответ", line, id)
            Logger.debug(response)
            line
        } catch (exception: Exception) {
            fail(exception)
        }
        // getLineOrFileFromResponse passes false and checks for HTML itself, so the page is not
        // attached twice.
        if (searchHtml) searchHtmlFile(response, line)
        return line
    }

    /**
     * Returns either the saved file with empty text, or no file with the decoded text. Which one
     * depends only on whether the response has a Content-Disposition header.
     */
    private fun getLineOrFileFromResponse(
        response: CloseableHttpResponse, content: ByteArray,
        id: String
    ): Pair<File?, String> {
        var line = ""
        // Any Content-Disposition header counts, inline as well as attachment. The body is then
        // not decoded to text.
        val isFile = response.headers.any { it.name.equals("Content-Disposition", true) }
        var file: File? = null
        if (isFile) {
            file = getFileFromResponse(response, content)
            Logger.info(
                "Ответ от сервиса:${eol}Файл: ${file?.name}$eol" +
                        "Код состояния http: ${response.code}"
            )
            Logger.debug(response)
            // getFileFromResponse returns null when saving fails. The step then gets no file
            // parameter, and the result has neither a file nor text.
            if (file != null) {
                AllureHelper.setParameterToStep("Файл ответа", file.name, id)
                AllureHelper.addAttachment(file)
            }
        } else {
            line = getLineFromResponse(response, content, id, false)
        }
        // Runs for both branches. For a file response that is also text/html, line is empty, so
        // the HTML attachment is empty.
        searchHtmlFile(response, line)
        return Pair(file, line)
    }

    /**
     * Attaches the text as an HTML page when a Content-Type header has mime type text/html,
     * ignoring case. Only the file name part of createFilePath() plus ".html" is used as the
     * attachment name. Errors are ignored, so a failed attachment never fails the request.
     */
    private fun searchHtmlFile(response: CloseableHttpResponse, line: String) {
        val responseIsHtml = response.headers.any {
            it.name.equals("content-type", ignoreCase = true)
                    && ContentType.parseLenient(it.value)?.mimeType.equals("text/html", ignoreCase = true)
        }
        if (responseIsHtml)
            try {
                AllureHelper.addAttachment(
                    Paths.get("${createFilePath()}.html").fileName.toString(),
                    "text/html",
                    line.toByteArray(),
                    "html"
                )
            } catch (ignored: Exception) {
            }
    }

    /**
     * Saves the body under the filename from Content-Disposition in the downloads folder. Errors
     * are logged at debug level and give null.
     */
    private fun getFileFromResponse(response: HttpResponse, content: ByteArray): File? {
        return try {
            val name = try {
                // getName strips directory parts, so "../../report.pdf" becomes "report.pdf". A
                // header without a filename makes !! throw, which also falls back to a temp name.
                fileNameOrTemp(
                    FilenameUtils.getName(ContentDisposition(response.getFirstHeader("Content-Disposition").value).filename!!)
                )
            } catch (exception: Exception) {
                getTempFileName()
            }
            createDownloadsFolder()
            // An existing file with the same name is overwritten. The path is concatenated as in
            // downloadAsFile.
            val f: File? = File(downloadsFolder + name)
            f?.writeBytes(content)
            f
        } catch (exception: Exception) {
            Logger.debug("Ошибка получения файла", exception)
            null
        }
    }

    /**
     * Creates the folder and its parents only if it is missing, and prints the path when it does.
     * Failures are logged and ignored, so the write that follows is what fails and returns null.
     */
    private fun createDownloadsFolder() {
        try {
            val dir: File? = File(downloadsFolder)
            if (dir?.exists() == false && dir.mkdirs())
                println("Создана директория ${dir.absolutePath}$eol")
        } catch (exception: Exception) {
            Logger.debug(exception)
        }
    }

    /**
     * Used whenever no usable name can be taken from the response. The name is built from
     * timestamp and four random characters, for example temp-<timestamp>-<4 chars>.tmp.
     */
    private fun getTempFileName() =
        "temp-${timestamp}-${randomString(4)}.tmp"

    /**
     * null, blank, "." and ".." would name the folder or its parent rather than a file, so these
     * get a temp name. "a.txt" is kept.
     */
    private fun fileNameOrTemp(name: String?): String =
        if (name.isNullOrBlank() || name == "." || name == "..") getTempFileName() else name

    /**
     * Maps a response onto responseClass, or reports it as a service error. The result depends
     * only on the status code's first digit.
     */
    private fun <T> getResponseObject(
        uri: URI, response: HttpResponse, responseStr: String,
        responseClass: Class<T>, needThrow: Boolean, id: String
    ): T {
        // The code is compared as text, so 200, 201 and 204 count as success, while 302 and 404 go
        // to the error branch.
        if (response.code.toString().startsWith("2")) {
            return try {
                // For String the decoded text is returned as is, with no parsing.
                if (responseClass.name != String::class.java.name) {
                    return try {
                        // XML is chosen when any Content-Type header has one of the xmlTypes.
                        // Otherwise the body is read as JSON, through the custom mapper if one is
                        // set. An unparsable header value raises inside this try.
                        val isXml = response.headers
                            .any {
                                it.name.equals("Content-Type", true) &&
                                        xmlTypes.contains(ContentType.parse(it.value).mimeType.lowercase())
                            }
                        return if (isXml) {
                            responseStr.deserializeFromXml(responseClass)
                        } else {
                            if (deserializeObjectMapper != null)
                                deserializeObjectMapper!!.readValue(responseStr, responseClass)
                            else
                                responseStr.deserializeFromJson(responseClass, true)
                        }
                    } catch (exception: Exception) {
                        // Deserialization and header errors go to handleException. Anything that
                        // escapes it lands in the outer catch, which ends in fail.
                        handleException(id, exception)
                    }
                } else {
                    responseStr as T
                }
            } catch (exception: Exception) {
                fail(id, exception)
            }
        } else {
            // The body is cut with getFirstSymbols(200), and only that suffix is space-normalized
            // and trimmed. A body "  bad\n request " gives "Ошибка сервиса <uri>: ' bad request
            // '". An empty body gives just "Ошибка сервиса <uri>".
            val exceptionMessage =
                "Ошибка сервиса $uri" + StringUtils.normalizeSpace(
                    if (responseStr.isNotEmpty()) ": '${
                        responseStr.replace("\\s+", " ").getFirstSymbols(200)
                    }'" else ""
                ).trim()
            val exception = RestException(responseStr, response, exceptionMessage)
            // With needThrow, the step is closed as passed before throwing, so a test that expects
            // the error keeps a passing report step. The RestException carries the raw text and
            // the response.
            if (needThrow) {
                stopStepAsPassed(id)
                throw exception
            } else {
                fail(id, exception, exceptionMessage, false)
            }
        }
    }

    /**
     * A null request gives null, so no entity is attached. With a custom mapper, a String request
     * is written as a quoted JSON string, so "abc" is sent as "\"abc\"".
     */
    private fun requestToString(request: Any?): String? {
        return if (request != null) {
            return if (serializeObjectMapper != null) {
                serializeObjectMapper?.writeValueAsString(request)
            } else {
                request.serializeToJsonString(useStdBeanNamingForSerialization)
            }
        } else null
    }
}
