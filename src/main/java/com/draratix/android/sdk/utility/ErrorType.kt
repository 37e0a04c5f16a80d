/*
 * Kinds of client error; journal read and parse failures use this one.
 */
package com.draratix.android.sdk.utility

enum class ErrorType {
    HYPRErrorTypeCacheJournal
}
