/*
 * Holds one asset: its url, the filename it is stored under, whether that file is cached, and the
 * ids of the ads using it, and converts it to and from the JSON entries that CacheJournalHelper
 * reads from the asset journal.
 */
package com.draratix.android.sdk.api.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * An asset of an ad: the file downloaded from its url, and the ads that use it.
 */
data class AdAsset(
    val url: String,
    val filename: String = "",
    var isCached: Boolean = false,
    val adIds: MutableSet<String> = mutableSetOf()
) {
    companion object {
        fun toJson(asset: AdAsset): JSONObject = JSONObject()
            .put("url", asset.url)
            .put("filename", asset.filename)
            .put("isCached", asset.isCached)
            .put("adIds", JSONArray(asset.adIds))

        /**
         * All four keys must be present or the getters throw JSONException, and duplicate ids
         * collapse into one set entry.
         */
        fun fromJson(json: JSONObject): AdAsset {
            val adIds = json.getJSONArray("adIds")
            return AdAsset(
                url = json.getString("url"),
                filename = json.getString("filename"),
                isCached = json.getBoolean("isCached"),
                adIds = (0 until adIds.length()).mapTo(mutableSetOf()) { adIds.getString(it) }
            )
        }
    }
}
