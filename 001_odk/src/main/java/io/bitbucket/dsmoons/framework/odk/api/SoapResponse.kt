package io.bitbucket.dsmoons.framework.odk.api

import java.util.TreeMap

import org.apache.cxf.message.Message

/**
 * Объект-ответ для SOAP запросов.
 * @param[ResponseObject] тип, к которому будет приведен ответ.
 */
class SoapResponse<ResponseObject> (
    /**
     * Сообщение, полученное от сервера
     */
    val message: Message,

    /**
     * Код ответа на SOAP.
     */
    val statusCode: Int,

    /**
     * HTTP-заголовки ответа
     */
    val headers: TreeMap<String, List<String>>,

    /**
     * Тело ответа на SOAP.
     */
    val responseString: String,

    /**
     * Тело ответа на SOAP, приведенное к типу [ResponseObject]
     */
    val responseObject: ResponseObject
)
