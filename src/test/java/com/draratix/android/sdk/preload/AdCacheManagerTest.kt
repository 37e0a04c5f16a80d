/*
 * Drives AdCacheManager on Robolectric, with Dispatchers.Main swapped for a test dispatcher so
 * that work launched by the manager and by AdData.show runs under runTest's scheduler. Each test
 * builds a manager whose error controller and listener append to the errors and events lists,
 * reloads its journals, and then checks ads, assets, the journal files in filesDir and the asset
 * files in cacheDir. AdData instances get the manager itself as their coroutine scope.
 */
package com.draratix.android.sdk.preload

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.AdAsset
import com.draratix.android.sdk.api.data.AdData
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.ErrorType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdCacheManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the manager's callbacks with error kinds in report order and listener calls as
     * strings; JUnit makes a new test instance per test, so each test starts with both empty.
     */
    private val errors = mutableListOf<ErrorType>()
    private val events = mutableListOf<String>()
    private val url = "https://ads.example.com/video.mp4"
    /**
     * Same folder DiskLruCacheHelperImpl uses, so a file written here is what the manager's disk
     * cache finds by filename.
     */
    private val diskCache = File(context.cacheDir, "draratix_asset_cache")

    /**
     * Set before each test and reset after it, so that runTest shares the Main dispatcher's
     * scheduler with the manager's CoroutineScope(Dispatchers.Main).
     */
    @Before
    fun setMain() = Dispatchers.setMain(StandardTestDispatcher())

    @After
    fun resetMain() = Dispatchers.resetMain()

    private fun newManager() = AdCacheManager(
        object : ClientErrorController {
            override fun sendClientError(type: ErrorType, message: String, severity: Int) {
                errors.add(type)
            }
        },
        context,
        object : NetworkController {},
        CoroutineScope(Dispatchers.Main),
        ThreadAssert()
    ).apply {
        setListener(object : AdCacheListener {
            override fun onAdLoaded(adParams: String) {
                events.add("loaded $adParams")
            }

            override fun onAssetCacheUpdated() {
                events.add("assets")
            }
        })
    }

    /**
     * Reloads first, as the example does; a missing journal reads as null in JournalSerializer and
     * so as an empty map, with no report.
     */
    private fun withManager(block: suspend TestScope.(AdCacheManager) -> Unit) = runTest {
        val manager = newManager()
        manager.reloadCache()
        block(manager)
    }

    /**
     * Mirrors the downloader: record the filename for the url, then mark the asset cached and tie
     * it to the ad. The tests expect one onAssetCacheUpdated event from the pair.
     */
    private suspend fun AdCacheManager.cacheAsset(url: String, filename: String, adId: String) {
        updateAssetCacheEntry(url, filename)
        putAsset(url, getAssetForUrl(url).apply {
            isCached = true
            adIds.add(adId)
        })
    }

    /**
     * Journal files as named by CacheJournalHelper's constants: "vast" for ads and "asset" for
     * assets.
     */
    private fun journal(name: String) = File(context.filesDir, "draratix_cache_journal_internal_$name")

    @Test
    fun loadAdStoresJournalsAndTellsTheListener() = withManager { manager ->
        val ad = AdData("ad-1", manager, url, JSONObject().put("placement", "home"))
        manager.loadAd("ad-1", ad)

        assertSame(ad, manager.getAd("ad-1"))
        assertTrue(journal("vast").readText().contains("ad-1"))
        // The listener gets the ad's parameters as compact JSON text.
        assertEquals(listOf("loaded {\"placement\":\"home\"}"), events)

        // An unknown id yields a fresh AdData on each call and is not added to the cache.
        assertNotSame(manager.getAd("unknown"), manager.getAd("unknown"))
        assertFalse(manager.getAdCache().containsKey("unknown"))
    }

    @Test
    fun assetsAreTrackedByUrl() = withManager { manager ->
        manager.cacheAsset(url, "guid-1", "ad-1")
        assertEquals(listOf("assets"), events)
        assertEquals(AdAsset(url, "guid-1", true, mutableSetOf("ad-1")), manager.getAssetForUrl(url))
        // An unknown url gives a default AdAsset that holds only the url.
        assertEquals(AdAsset("https://other"), manager.getAssetForUrl("https://other"))

        manager.updateAssetCacheEntry(url, "guid-2")
        // A new filename replaces the old one while isCached and adIds carry over, and the asset
        // is then found through an id in its adIds.
        assertEquals(AdAsset(url, "guid-2", true, mutableSetOf("ad-1")), manager.findAssetByAdId("ad-1"))

        manager.invalidateAsset(url)
        assertFalse(manager.getAssetForUrl(url).isCached)
        manager.cacheAsset(url, "guid-2", "ad-1")
        manager.deleteAd("ad-1")
        // Deleting an ad that uses the asset leaves the asset uncached; the searched text
        // "isCached": false, with a space after the colon, matches org.json's indented toString
        // output, not its compact form.
        assertFalse(manager.getAssetForUrl(url).isCached)
        assertTrue(journal("asset").readText().contains("\"isCached\": false"))
    }

    @Test
    fun cancelDownloadsCancelsTheManagersWorkAndLeavesItUsable() = withManager { manager ->
        val download = manager.launch { awaitCancellation() }
        // Passing null cancels the job launched on the manager.
        manager.cancelDownloads(null)
        download.join()
        assertTrue(download.isCancelled)

        // A second launch that is not cancelled shows the manager's own Job survived, since a
        // child launched in a cancelled scope starts cancelled.
        val next = manager.launch { }
        next.join()
        assertFalse(next.isCancelled)
    }

    @Test
    fun loadAdOffTheMainThreadFails() = withManager { manager ->
        val failure = withContext(Dispatchers.IO) {
            // Dispatchers.IO moves the call off Robolectric's main thread, and
            // IllegalStateException is what ThreadAssert's check throws.
            runCatching { manager.loadAd("ad-1", AdData("ad-1", manager)) }.exceptionOrNull()
        }
        assertTrue(failure is IllegalStateException)
    }

    @Test
    fun cacheStatesFollowTheAdsAssets() = withManager { manager ->
        manager.loadAd("no-url", AdData("no-url", manager))
        manager.loadAd("cached", AdData("cached", manager, url))
        manager.loadAd("pending", AdData("pending", manager, "https://ads.example.com/pending.mp4"))
        manager.cacheAsset(url, "guid-1", "cached")

        // no-url has no asset to check, and pending's url has no asset at all; only cached's url
        // maps to an asset marked cached.
        assertEquals(mapOf("no-url" to false, "cached" to true, "pending" to false), manager.getAdCacheStates())
    }

    @Test
    fun showAdOpensTheAdsUrl() = withManager { manager ->
        manager.loadAd("ad-1", AdData("ad-1", manager, url))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        manager.showAd(activity, "unknown")
        manager.showAd(activity, "ad-1")
        // show launches on Dispatchers.Main, the test dispatcher here, so nothing starts until the
        // scheduler runs.
        advanceUntilIdle()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
        // The unknown id must start nothing: after ad-1's one view intent, no further started
        // activity is queued.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun reloadGivesBackWhatWasSavedAndDropsMissingFiles() = withManager { manager ->
        val gone = "https://ads.example.com/gone.mp4"
        manager.loadAd("ad-1", AdData("ad-1", manager, url, JSONObject().put("placement", "home")))
        manager.cacheAsset(url, "guid-1", "ad-1")
        manager.cacheAsset(gone, "guid-2", "ad-2")
        // Only guid-1 gets a file, so after reload the gone url's asset comes back uncached
        // through CacheJournalHelper's disk check, while url's stays cached.
        File(diskCache, "guid-1").writeText("video")

        // A second manager reads back what the first wrote to filesDir.
        val reloaded = newManager()
        reloaded.reloadCache()

        val ad = reloaded.getAd("ad-1")
        assertEquals(url, ad.url)
        assertEquals("home", ad.getParameters().getString("placement"))
        assertEquals(AdAsset(url, "guid-1", true, mutableSetOf("ad-1")), reloaded.getAssetForUrl(url))
        assertEquals(AdAsset(gone, "guid-2", false, mutableSetOf("ad-2")), reloaded.getAssetForUrl(gone))
        assertEquals(emptyList<ErrorType>(), errors)
    }

    @Test
    fun journalFaultsAreReported() = withManager { manager ->
        journal("vast").writeText("not json")
        manager.reloadCache()
        assertEquals(listOf(ErrorType.HYPRErrorTypeCacheJournal), errors)
        assertTrue(manager.getAdCache().isEmpty())

        journal("asset").delete()
        // A directory at the asset journal's path makes the next journal write fail, and the test
        // expects that putAsset to add a second report.
        journal("asset").mkdir()
        manager.putAsset(url, AdAsset(url))
        assertEquals(2, errors.size)
    }

    @Test
    fun removeAssetFilesDeletesTheCachedFile() = withManager { manager ->
        val file = File(diskCache, "guid-1").apply { writeText("video") }
        manager.removeAssetFiles("guid-1")
        assertFalse(file.exists())
        // Removing a file that is already gone must not throw.
        manager.removeAssetFiles("guid-1")
    }

    @Test
    fun clearCacheEmptiesEverything() = withManager { manager ->
        manager.loadAd("ad-1", AdData("ad-1", manager, url))
        manager.cacheAsset(url, "guid-1", "ad-1")
        val file = File(diskCache, "guid-1").apply { writeText("video") }

        // clearCache reports success and also deletes both journals and the asset files.
        assertTrue(manager.clearCache())
        assertTrue(manager.getAdCache().isEmpty())
        assertNull(manager.findAssetByAdId("ad-1"))
        assertFalse(file.exists())
        assertFalse(journal("vast").exists())
        assertFalse(journal("asset").exists())
    }
}
