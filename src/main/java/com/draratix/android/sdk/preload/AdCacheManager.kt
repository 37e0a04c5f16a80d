/*
 * Keeps ads in memory keyed by ad id and assets keyed by a cache key derived from their url,
 * writes both maps to JSON journals through two serializers, and removes asset files through the
 * disk LRU helper. reloadCache fills the maps from the journals, and loadAd and putAsset update a
 * map, rewrite its journal and only then notify the listener on the main thread. Background work
 * runs in a scope built on a supervisor job and the IO dispatcher, so cancelDownloads(null) can
 * cancel all of it at once. Several methods assert the main thread, including reloadCache through
 * setCacheStateToMemory, so callers must respect that.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.AdAsset
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.CacheJournalHelper
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.ErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JournalSerializer
import com.draratix.android.sdk.utility.UrlUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

internal class AdCacheManager : AdCache, CoroutineScope {

    private val clientErrorController: ClientErrorController
    private val appContext: Context
    private val diskLruCacheHelper: DiskLruCacheHelper
    private val adCacheSerializer: CacheSerializer
    private val assetCacheSerializer: CacheSerializer
    private val threadAssert: ThreadAssert
    /**
     * Parent of every coroutine started in this manager's scope; cancelChildren on it stops those
     * coroutines but leaves the job active, so the scope can still be used afterwards.
     */
    private val supervisorJob: Job
    private val scope: CoroutineScope
    private val cacheJournalHelper: CacheJournalHelper
    private val mutex: Mutex

    /**
     *  A map of all of our jobs based on their ad Id to allow us to cancel them.
     */
    private val downloadJobs: ConcurrentHashMap<String, Job>

    /**
     * A map to track ads by their ad Id.
     */
    private val adCacheMap: ConcurrentHashMap<String, AdData>

    /**
     * A map that keeps track of each asset by the key of its url.
     * This map is backed up to disk.
     */
    private val assetCacheMap: ConcurrentHashMap<String, AdAsset>

    /**
     * Delegating to scope means any launch on this manager runs on Dispatchers.IO under
     * supervisorJob.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Stays null until setListener is called, and every callback is skipped while it is null.
     */
    private var listener: AdCacheListener? = null

    internal constructor(
        clientErrorController: ClientErrorController,
        appContext: Context,
        networkController: NetworkController,
        diskLruCacheHelper: DiskLruCacheHelper,
        adCacheSerializer: CacheSerializer,
        assetCacheSerializer: CacheSerializer,
        scope: CoroutineScope,
        threadAssert: ThreadAssert,
        supervisorJob: Job
    ) {
        this.clientErrorController = clientErrorController
        this.appContext = appContext
        this.diskLruCacheHelper = diskLruCacheHelper
        this.adCacheSerializer = adCacheSerializer
        this.assetCacheSerializer = assetCacheSerializer
        this.threadAssert = threadAssert
        this.supervisorJob = supervisorJob

        // The supervisorJob element replaces the caller's job and Dispatchers.IO replaces its
        // dispatcher, so one failing child does not cancel its siblings.
        this.scope = scope + scope.newCoroutineContext(supervisorJob + Dispatchers.IO)
        // The journal helper gets the caller's original scope, not the IO and supervisor scope
        // built above.
        this.cacheJournalHelper = CacheJournalHelper(
            appContext,
            clientErrorController,
            networkController,
            diskLruCacheHelper,
            scope
        )

        mutex = Mutex()
        downloadJobs = ConcurrentHashMap()
        adCacheMap = ConcurrentHashMap()
        assetCacheMap = ConcurrentHashMap()
    }

    /**
     * Uses the default disk helper, one journal serializer per file name for ads and for assets,
     * and a fresh SupervisorJob that has no parent.
     */
    internal constructor(
        clientErrorController: ClientErrorController,
        context: Context,
        networkController: NetworkController,
        scope: CoroutineScope,
        threadAssert: ThreadAssert
    ) : this(
        clientErrorController,
        context,
        networkController,
        DiskLruCacheHelperImpl(context),
        JournalSerializer(CacheJournalHelper.AD_JOURNAL_FILE_NAME, clientErrorController),
        JournalSerializer(CacheJournalHelper.ASSET_JOURNAL_FILE_NAME, clientErrorController),
        scope,
        threadAssert,
        SupervisorJob()
    )

    override fun setListener(listener: AdCacheListener) {
        this.listener = listener
    }

    override suspend fun loadAd(adId: String, ad: AdData) {
        // Must be called on the main thread, because the ad map is written here before any
        // dispatcher switch.
        threadAssert.runningOnMainThread()
        adCacheMap[adId] = ad
        // Suspends until the whole ad map has been written in the IO scope, so the listener hears
        // of the ad only after its journal is saved.
        saveAdCacheJournal()
        val adParams = ad.getParameters().toString()
        withContext(Dispatchers.Main) {
            listener?.onAdLoaded(adParams = adParams)
        }
    }

    /**
     * An unknown id gets a new AdData bound to this cache, but that object is not added to
     * adCacheMap.
     */
    override fun getAd(adId: String): AdData {
        return adCacheMap[adId] ?: AdData(adId, this)
    }

    /**
     * Reports one flag per cached ad, in the iteration order of the ad map; getAdCache requires
     * the main thread.
     */
    override suspend fun getAdCacheStates(): Map<String, Boolean> {
        val cache = getAdCache()
        val toReturn = LinkedHashMap<String, Boolean>(cache.size)

        cache.forEach { (key, ad) ->
            val cacheState = when(ad.url) {
                // An ad with no url always counts as not cached, whatever the asset map holds.
                null -> false
                else -> getAssetForUrl(ad.url).isCached
            }

            toReturn.put(key, cacheState)
        }

        return toReturn
    }

    override suspend fun removeAssetFiles(adId: String?) {
        withContext(Dispatchers.IO) {
            DraraTixLog.d("removeAssetFiles for fileName: $adId")

            //If the ad is still attempting to be cached, we need to stop that.
            cancelDownloads(adId)

            //remove from the cache journal and delete files if they exist
            if (adId != null) {
                val asset = diskLruCacheHelper.getAsset(adId)
                DraraTixLog.d("delete asset file: ${asset?.name}")
                // delete returns a non-null Boolean, so the error is logged only when the helper
                // finds no asset for the id, not when a delete returns false.
                asset?.delete() ?: run {
                    DraraTixLog.e("Error deleting asset for itemId: $adId")
                }

                // The helper entry is removed after its file, even if no file was found.
                diskLruCacheHelper.remove(adId)
            }
        }
    }

    /**
     * Adds asset in assetCache
     */
    override suspend fun putAsset(url: String, asset: AdAsset) {
        withContext(Dispatchers.IO) {
            // Assets are stored under the cache key, not the raw url, so two urls that map to the
            // same key overwrite each other.
            val urlKey = UrlUtils.cacheKey(url)
            assetCacheMap.put(urlKey, asset)
            saveAssetCacheJournal()
        }

        withContext(Dispatchers.Main) {
            listener?.onAssetCacheUpdated()
        }
    }

    /**
     * Concurrent calls of this method are serialized by the mutex, so each read and replace of an
     * entry finishes before the next one starts.
     */
    override suspend fun updateAssetCacheEntry(url: String, guid: String) {
        coroutineScope {
            mutex.withLock {
                withContext(Dispatchers.IO) {
                    val urlKey = UrlUtils.cacheKey(url)

                    val existingValue = assetCacheMap.get(urlKey)
                    // A new entry starts uncached with an empty id set; an existing one keeps both
                    // and only gets the new guid as its filename. The journal is not rewritten
                    // here.
                    val isCached = existingValue?.isCached ?: false
                    val adIds = existingValue?.adIds ?: mutableSetOf()

                    val cacheEntry = AdAsset(
                        url = url,
                        filename = guid,
                        isCached = isCached,
                        adIds = adIds
                    )

                    assetCacheMap.put(urlKey, cacheEntry)
                }
            }
        }
    }

    /**
     * Returns the cached asset for the url, or a new asset if none is cached yet.
     */
    override suspend fun getAssetForUrl(url: String) : AdAsset {
        val urlKey = UrlUtils.cacheKey(url)

        // The fallback asset is not stored, so repeated calls for an unknown url each return a new
        // object.
        return assetCacheMap.get(urlKey) ?: AdAsset(url = url)
    }

    override suspend fun invalidateAsset(url: String) {
        val urlKey = UrlUtils.cacheKey(url)
        val asset = assetCacheMap[urlKey]
        asset?.let {
            // Changes the stored entry in place and then saves the journal; an unknown url changes
            // nothing and writes nothing.
            it.isCached = false
            saveAssetCacheJournal()
        }
    }

    suspend fun saveAssetCacheJournal() {
        // Serializes the whole asset map on each call, so the journal always reflects the complete
        // current map.
        withContext(scope.coroutineContext) {
            val jsonString = JSONObject()
                .also {
                    for ((key, value) in assetCacheMap) {
                        it.put(key, AdAsset.toJson(value))
                    }
                }.toString(2)

            DraraTixLog.d("writing the following to asset cache $jsonString")
            val success = assetCacheSerializer.write(
                applicationContext = appContext,
                data = jsonString
            )

            if (success) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Asset cache journal")
                // A failed write is only logged and reported as a client error with severity 4;
                // the in-memory map stays as it is.
                clientErrorController.sendClientError(
                    type = ErrorType.HYPRErrorTypeCacheJournal,
                    message = "There was an error saving the Asset cache journal",
                    severity = 4
                )
            }
        }
    }

    /**
     * Writes the ad cache to its journal.
     */
    private suspend fun saveAdCacheJournal() {
        withContext(scope.coroutineContext) {
            val jsonString = JSONObject()
                .also {
                    for ((key, value) in adCacheMap) {
                        it.put(key, AdData.toJson(value))
                    }
                }.toString()

            // The write result is ignored, so a failed ad journal save goes unreported.
            adCacheSerializer.write(
                applicationContext = appContext,
                data = jsonString
            )
        }
    }

    override fun findAssetByAdId(adId: String): AdAsset? {
        // Linear scan over all assets; if several list the same ad id, the match returned depends
        // on the map's iteration order.
        return assetCacheMap.values.find { asset -> asset.adIds.contains(adId) }
    }

    override fun getAdCache(): Map<String, AdData> {
        threadAssert.runningOnMainThread()
        // The view is read-only but backed by the live map, so later updates show through it.
        return Collections.unmodifiableMap(adCacheMap)
    }

    override suspend fun reloadCache() {
        // The disk helper is initialized before either journal is read.
        diskLruCacheHelper.initialize()
        val adCache = withContext(scope.coroutineContext) {
            cacheJournalHelper.loadAdCache()
        }
        val assetCache = withContext(scope.coroutineContext) {
            cacheJournalHelper.loadAssetCache()
        }

        // Runs after both withContext calls return on the caller's dispatcher, which the main
        // thread assert here requires.
        setCacheStateToMemory(adCache, assetCache)

        withContext(Dispatchers.IO) {
            // Only the asset journal is rewritten from the loaded state; the ad journal is left as
            // read.
            saveAssetCacheJournal()
        }
    }

    /**
     * Replaces the in-memory ad and asset caches with the given ones.
     */
    private fun setCacheStateToMemory(adCache: Map<String, AdData>, assetCache: Map<String, AdAsset>) {
        threadAssert.runningOnMainThread()
        DraraTixLog.d("setCacheStateToMemory")
        // Clear then putAll is not atomic, so a concurrent reader may briefly see an empty or
        // partial map.
        adCacheMap.clear()
        adCacheMap.putAll(adCache)

        assetCacheMap.clear()
        assetCacheMap.putAll(assetCache)
    }

    override suspend fun deleteAd(adId: String) {
        withContext(scope.coroutineContext) {
            // Assets are keyed by url, so the ad's asset is found by the ad ids it lists.
            findAssetByAdId(adId)?.let {
                it.isCached = false
                saveAssetCacheJournal()
            }
        }
    }

    override suspend fun showAd(activity: AppCompatActivity, adId: String) =
        withContext(scope.coroutineContext){
            // For an unknown id, show is called on a fresh AdData from getAd, in the IO scope.
            getAd(adId).show(activity)
        }

    override suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
        DraraTixLog.d("clearCache")
        // Downloads are cancelled before the maps are cleared, and empty journals are written
        // before the journal files are deleted.
        cancelDownloads(null)
        adCacheMap.clear()
        assetCacheMap.clear()

        saveAdCacheJournal()

        saveAssetCacheJournal()

        val deletedSuccessfully = diskLruCacheHelper.deleteAll()

        if (!adCacheSerializer.delete(applicationContext = appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }

        if (!assetCacheSerializer.delete(applicationContext = appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }

        // Only the disk helper's result is returned; serializer delete failures are merely logged.
        deletedSuccessfully
    }

    override fun close() {
        // Closes only the disk helper; coroutines in the scope keep running.
        diskLruCacheHelper.close()
    }

    override fun cancelDownloads(adId: String?) {
        //We have no ad Id so lets cancel everything that's running
        if (adId == null){
            DraraTixLog.d("cancelDownloads()")

            DraraTixLog.d("Jobs being cancelled:")
            for(job in supervisorJob.children) {
                DraraTixLog.d("$job")
            }

            // Cancels every child of the supervisor job, not just downloads, including any other
            // work launched in this scope.
            supervisorJob.cancelChildren()
        } else {
            //Only cancel the one
            downloadJobs[adId]?.cancel()
        }
    }
}
