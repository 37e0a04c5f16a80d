package com.draratix.android.sdk.utility

import android.content.Context

/**
 * Keeps one cache journal as text.
 */
interface CacheSerializer {
    fun write(applicationContext: Context, data: String): Boolean
    fun read(applicationContext: Context): String?
    fun delete(applicationContext: Context): Boolean
}
