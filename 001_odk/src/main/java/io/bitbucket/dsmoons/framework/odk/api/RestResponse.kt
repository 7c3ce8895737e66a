package io.bitbucket.dsmoons.framework.odk.api

import java.io.File
import java.time.Duration

import org.apache.hc.core5.http.HttpResponse

/**
 * Объект-ответ для REST запросов.
 * @param[ResponseObject] тип, к которому будет приведен ответ.
 */
class RestResponse<ResponseObject>(
    /**
     * Исходный ответ на REST от apache httpclient HttpResponse.
     */
    val httpResponse: HttpResponse,

    /**
     * Исходный ответ на REST в виде массива байт. Полезно, например, для скачивания файлов из фреймворка.
     */
    val httpResponseEntityContent: ByteArray,

    /**
     * Код ответа на REST.
     */
    val statusCode: Int,

    /**
     * Тело ответа на REST.
     */
    val responseString: String,

    /**
     * Тело ответа на REST, приведенное к типу [ResponseObject]
     */
    val responseObject: ResponseObject,

    /**
     * Время выполнения запроса.
     */
    val responseTime: Duration,

    /**
     * Файл, если ответ REST - это файл.
     */
    val file: File? = null
)
