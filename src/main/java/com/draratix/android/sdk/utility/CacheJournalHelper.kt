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
    private val adJournal = JournalSerializer("draratix_cache_journal_internal_vast", clientErrorController)
    private val assetJournal = JournalSerializer("draratix_cache_journal_internal_asset", clientErrorController)

    suspend fun loadAdCache(): Map<String, AdData> =
        readJournal(adJournal).mapValues { (_, json) -> AdData.fromJson(json, scope) }

    /** An asset whose file the disk cache no longer holds comes back not cached. */
    suspend fun loadAssetCache(): Map<String, AdAsset> =
        readJournal(assetJournal).mapValues { (_, json) ->
            AdAsset.fromJson(json).also {
                if (diskLruCacheHelper.getAsset(it.filename) == null) it.isCached = false
            }
        }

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
}
