/*
 * Shows the ad cache's life cycle from a host app's side: it builds an AdCacheManager with
 * printing callbacks, reloads the journals, and loads one ad with a url and one without. It then
 * records that url's asset and marks it cached as the downloader would, prints the cache states,
 * shows the first ad on a Robolectric activity and clears the cache. The output is printed lines,
 * not assertions.
 */
package com.draratix.android.sdk.preload

import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.ErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example: stands in for the app that hosts the SDK, and drives the ad cache through it.
 */
@RunWith(RobolectricTestRunner::class)
class AdCacheExample {

    @Test
    fun run() {
        // Set before runTest so that runTest takes the Main dispatcher's scheduler, and the launch
        // on Main in AdData.show then runs at advanceUntilIdle; resetMain in finally undoes this
        // even on failure.
        Dispatchers.setMain(StandardTestDispatcher())
        try {
            runTest {
                val errors = object : ClientErrorController {
                    override fun sendClientError(type: ErrorType, message: String, severity: Int) =
                        println("client error $type ($severity): $message")
                }
                // The manager is also a CoroutineScope, which the AdData below take as their own.
                val cache = AdCacheManager(
                    errors,
                    RuntimeEnvironment.getApplication(),
                    object : NetworkController {},
                    CoroutineScope(Dispatchers.Main),
                    ThreadAssert()
                )
                cache.setListener(object : AdCacheListener {
                    override fun onAdLoaded(adParams: String) = println("ad loaded: $adParams")
                    override fun onAssetCacheUpdated() = println("asset cache updated")
                })

                cache.reloadCache()
                val url = "https://ads.example.com/video-1.mp4"
                cache.loadAd("ad-1", AdData("ad-1", cache, url, JSONObject().put("placement", "home")))
                // With no url, ad-2 has no asset, and the tests expect such an ad to show as false
                // in the cache states.
                cache.loadAd("ad-2", AdData("ad-2", cache, parameters = JSONObject().put("placement", "feed")))

                // As the SDK's downloader does once the asset's file is in the disk cache.
                cache.updateAssetCacheEntry(url, "video-1-guid")
                // Marks the url's asset cached and tied to ad-1; putAsset then saves the change.
                val asset = cache.getAssetForUrl(url).apply {
                    isCached = true
                    adIds.add("ad-1")
                }
                cache.putAsset(url, asset)
                println("cache states: ${cache.getAdCacheStates()}")

                val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
                cache.showAd(activity, "ad-1")
                advanceUntilIdle()
                // Robolectric records the view intent instead of opening anything.
                val started = shadowOf(activity).nextStartedActivity
                println("started: ${started.action} ${started.data}")

                println("cache cleared: ${cache.clearCache()}")
            }
        } finally {
            Dispatchers.resetMain()
        }
    }
}
