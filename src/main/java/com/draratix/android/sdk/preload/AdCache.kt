/*
 * Declares the ad cache's operations: ads by id, assets by url and by ad id, journal reload,
 * deleting, showing, clearing and cancelling downloads. Most calls suspend, and the six that don't
 * read state, set the listener, close or cancel downloads.
 */
package com.draratix.android.sdk.preload

import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.api.data.AdAsset
import com.draratix.android.sdk.api.data.AdData

/**
 * The ad cache: the ads the SDK has loaded and the assets their urls point to.
 */
interface AdCache {
    fun setListener(listener: AdCacheListener)
    suspend fun loadAd(adId: String, ad: AdData)
    /**
     * Never null: the tests expect an unknown id to give a new AdData on each call, not kept in
     * the cache.
     */
    fun getAd(adId: String): AdData
    suspend fun getAdCacheStates(): Map<String, Boolean>
    suspend fun removeAssetFiles(adId: String?)
    suspend fun putAsset(url: String, asset: AdAsset)
    suspend fun updateAssetCacheEntry(url: String, guid: String)
    suspend fun getAssetForUrl(url: String): AdAsset
    suspend fun invalidateAsset(url: String)
    fun findAssetByAdId(adId: String): AdAsset?
    fun getAdCache(): Map<String, AdData>
    suspend fun reloadCache()
    suspend fun deleteAd(adId: String)
    suspend fun showAd(activity: AppCompatActivity, adId: String)
    suspend fun clearCache(): Boolean
    fun close()
    fun cancelDownloads(adId: String?)
}
