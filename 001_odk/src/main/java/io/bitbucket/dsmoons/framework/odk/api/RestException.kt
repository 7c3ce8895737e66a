package io.bitbucket.dsmoons.framework.odk.api

import org.apache.hc.core5.http.HttpResponse

/**
 * Исключение для REST запросов.
 */
class RestException(
    /**
     * Полное сообщение об ошибке.
     */
    val fullMessage: String,

    /**
     * Исходный ответ на REST от apache httpclient HttpResponse.
     */
    val httpResponse: HttpResponse,
    message: String
) : Exception(message)
