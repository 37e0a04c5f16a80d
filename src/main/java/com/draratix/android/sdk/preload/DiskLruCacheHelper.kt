package com.draratix.android.sdk.preload

import android.content.Context
import java.io.File

/**
 * The disk cache of asset files, one file a key.
 */
interface DiskLruCacheHelper {
    fun initialize()

    /** The cached file for the key, or null when there is none. */
    fun getAsset(key: String): File?
    fun remove(key: String)
    fun deleteAll(): Boolean
    fun close()
}

/**
 * Keeps the asset files in one folder of the app's cacheDir, each named by its key. The SDK's
 * downloader writes them.
 */
class DiskLruCacheHelperImpl(context: Context) : DiskLruCacheHelper {

    private val directory = File(context.cacheDir, "draratix_asset_cache")

    override fun initialize() {
        directory.mkdirs()
    }

    override fun getAsset(key: String): File? = File(directory, key).takeIf { it.isFile }

    override fun remove(key: String) {
        File(directory, key).delete()
    }

    override fun deleteAll(): Boolean = directory.listFiles().orEmpty().map { it.delete() }.all { it }

    // A folder holds nothing open.
    override fun close() = Unit
}
