package com.elnono.spatial.utilities

import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection

/**
 * Settings for plain URL.openStream() requests to map services.
 */
class NetworkUtils {
    companion object {
        /**
         * Follows redirects and keeps session cookies between requests, which some map servers
         * hand out on the first call and expect on the next.
         */
        fun prepareConnection() {
            HttpURLConnection.setFollowRedirects(true)
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(CookieManager())
            }
        }
    }
}
