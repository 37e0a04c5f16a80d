package com.draratix.android.sdk.utility

import java.security.MessageDigest

object UrlUtils {
    /** The lowercase hex MD5 of the url's UTF-8 bytes. */
    fun cacheKey(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
