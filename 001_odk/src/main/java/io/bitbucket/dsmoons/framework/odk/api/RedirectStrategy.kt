/*
 * Extends the lax Apache HttpClient redirect strategy so that each resolved redirect target gets
 * logged.
 */
package io.bitbucket.dsmoons.framework.odk.api

import io.bitbucket.dsmoons.framework.odk.Logger

import java.net.URI

import org.apache.hc.client5.http.impl.LaxRedirectStrategy
import org.apache.hc.core5.http.HttpRequest
import org.apache.hc.core5.http.HttpResponse
import org.apache.hc.core5.http.protocol.HttpContext

/**
 * Стратегия редиректов, записывающая в лог адрес перехода.
 */
class RedirectStrategy : LaxRedirectStrategy() {

    /**
     * The parent still resolves the target; also logs the URI and returns it unchanged.
     */
    public override fun getLocationURI(request: HttpRequest, response: HttpResponse, context: HttpContext): URI =
        super.getLocationURI(request, response, context).also {
            Logger.info("Редирект на $it")
        }
}
