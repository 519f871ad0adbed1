/*
 * Launches MainActivity under Robolectric with an optional "url" extra and inspects the WebView
 * that MainActivity.webViewRef points to. The tests check the start page and notification channel.
 * They also check that pushed URLs load only on the start site's https origin, and that pause,
 * resume and new intents reach the page.
 */
package com.example.darisium

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This page loads whenever no acceptable URL is given.
     */
    private val start = "https://game.webapp.example/"

    // A device creates FirebaseInitProvider at process start.
    private fun launch(url: String? = null) = Robolectric.setupContentProvider(FirebaseInitProvider::class.java).run {
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", url)).setup()
    }

    /**
     * This reads the WebView from the most recent launch, since each launch replaces webViewRef.
     */
    private fun page() = shadowOf(MainActivity.webViewRef!!.value)

    @Test
    fun launchShowsStartPage() {
        val activity = launch().get()
        assertEquals(start, page().lastLoadedUrl)
        assertTrue(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("webview_channel") != null)
        assertEquals(1001, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun pushUrlOpensOnlyOnTheStartSite() {
        // Scheme and host match without regard to case, as this mixed-case URL still loads.
        launch("HTTPS://Game.Webapp.Example/level")
        assertEquals("HTTPS://Game.Webapp.Example/level", page().lastLoadedUrl)
        // Another host, plain http and a relative path all fall back to the start page.
        for (url in listOf("https://other.example/", "http://game.webapp.example/", "/level")) {
            launch(url)
            assertEquals(start, page().lastLoadedUrl)
        }
    }

    @Test
    fun pauseAndResumeReachThePage() {
        val controller = launch().pause()
        assertTrue(page().wasOnPauseCalled() && page().lastEvaluatedJavascript.contains("pauseBackgroundMusic()"))
        controller.resume()
        assertTrue(page().wasOnResumeCalled() && page().lastEvaluatedJavascript.contains("resumeBackgroundMusic()"))
    }

    @Test
    fun newIntentOpensSameSiteUrl() {
        // A rejected URL on a new intent leaves the start page loaded.
        val controller = launch().newIntent(Intent().putExtra("url", "https://other.example/"))
        assertEquals(start, page().lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", start + "level"))
        assertEquals(start + "level", page().lastLoadedUrl)
    }
}
