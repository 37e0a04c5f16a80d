/*
 * Rebuilds the ad and asset maps from two JSON journal files in filesDir, each one JSON object
 * whose values are entry objects. A missing or unreadable file, or text that fails to parse,
 * yields an empty map, and read and parse failures are reported as HYPRErrorTypeCacheJournal.
 * AdData entries are rebuilt on the given scope.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.AdAsset
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.DiskLruCacheHelper
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the ad and asset caches back from the journals that AdCacheManager writes.
 */
class CacheJournalHelper(
    private val context: Context,
    private val clientErrorController: ClientErrorController,
    networkController: NetworkController,
    private val diskLruCacheHelper: DiskLruCacheHelper,
    private val scope: CoroutineScope
) {
    private val adJournal = JournalSerializer(AD_JOURNAL_FILE_NAME, clientErrorController)
    private val assetJournal = JournalSerializer(ASSET_JOURNAL_FILE_NAME, clientErrorController)

    /**
     * An entry missing a required field throws from AdData.fromJson here, outside readJournal's
     * catch.
     */
    suspend fun loadAdCache(): Map<String, AdData> =
        readJournal(adJournal).mapValues { (_, json) -> AdData.fromJson(json, scope) }

    /** An asset whose file the disk cache no longer holds comes back not cached. */
    suspend fun loadAssetCache(): Map<String, AdAsset> =
        readJournal(assetJournal).mapValues { (_, json) ->
            AdAsset.fromJson(json).also {
                // getAsset finds only a regular file named by the asset's filename; without one,
                // the entry stays in the map but is marked not cached.
                if (diskLruCacheHelper.getAsset(it.filename) == null) it.isCached = false
            }
        }

    /**
     * A getJSONObject failure, such as a value that is not an object, lands in the same catch, so
     * one bad entry empties the whole map; for example, the text "not json" gives one report and
     * emptyMap().
     */
    private fun readJournal(journal: CacheSerializer): Map<String, JSONObject> {
        val text = journal.read(context) ?: return emptyMap()
        return try {
            val json = JSONObject(text)
            json.keys().asSequence().associateWith { json.getJSONObject(it) }
        } catch (e: JSONException) {
            clientErrorController.sendClientError(
                type = ErrorType.HYPRErrorTypeCacheJournal,
                message = "The cache journal could not be read: $e",
                severity = 4
            )
            emptyMap()
        }
    }

    companion object {
        /** The files AdCacheManager writes its journals to, and this helper reads them from. */
        const val AD_JOURNAL_FILE_NAME = "draratix_cache_journal_internal_vast"
        const val ASSET_JOURNAL_FILE_NAME = "draratix_cache_journal_internal_asset"
    }
}
