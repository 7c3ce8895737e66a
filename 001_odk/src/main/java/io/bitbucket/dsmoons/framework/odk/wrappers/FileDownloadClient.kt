/*
 * Download client that passes its link, builder customizer and parameters unchanged to
 * RestServiceClientHelper, then turns off trusting all certificates once constructed.
 */
package io.bitbucket.dsmoons.framework.odk.wrappers

import io.bitbucket.dsmoons.framework.odk.api.RestServiceClientHelper
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.core5.http.NameValuePair

class FileDownloadClient internal constructor(
    link: String, builder: (HttpClientBuilder) -> HttpClientBuilder, vararg params: NameValuePair
) : RestServiceClientHelper(link, builder, *params) {

    /**
     * Runs after the helper's constructor finishes, so this setting replaces whatever value the
     * helper set during its own setup.
     */
    init {
        // Downloads validate the server certificate
        super.setTrustAllCertificates(false)
    }
}
