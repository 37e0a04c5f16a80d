package com.draratix.android.sdk.preload

/**
 * Told of changes to the ad cache. The library's caller hands it in through AdCache.setListener.
 */
interface AdCacheListener {
    fun onAdLoaded(adParams: String)
    fun onAssetCacheUpdated()
}
