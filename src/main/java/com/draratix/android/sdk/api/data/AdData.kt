package com.draratix.android.sdk.api.data

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * An ad: its id, the url it shows, and its parameters.
 */
class AdData(
    val adId: String,
    private val scope: CoroutineScope,
    val url: String? = null,
    private val parameters: JSONObject = JSONObject()
) {
    fun getParameters(): JSONObject = parameters

    /**
     * Opens the ad's url on the activity, on the main thread. An ad with no url starts nothing.
     */
    fun show(activity: AppCompatActivity) {
        if (url == null) {
            DraraTixLog.e("Ad $adId has no url to show")
            return
        }
        scope.launch(Dispatchers.Main) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        fun toJson(ad: AdData): JSONObject = JSONObject()
            .put("adId", ad.adId)
            .put("url", ad.url)
            .put("parameters", ad.parameters)

        fun fromJson(json: JSONObject, scope: CoroutineScope): AdData = AdData(
            adId = json.getString("adId"),
            scope = scope,
            url = if (json.has("url")) json.getString("url") else null,
            parameters = json.getJSONObject("parameters")
        )
    }
}
