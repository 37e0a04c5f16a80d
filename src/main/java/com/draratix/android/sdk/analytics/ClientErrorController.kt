package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.utility.ErrorType

/**
 * Reports client errors to the SDK's server. The library's caller hands it in.
 */
interface ClientErrorController {
    fun sendClientError(type: ErrorType, message: String, severity: Int)
}
