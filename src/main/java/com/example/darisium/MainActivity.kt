/*
 * Hosts the web game in a Compose WebView, clearing stored cookies on every creation and setting
 * up notification permission, a notification channel and the messaging token. A URL passed in the
 * intent's "url" extra is opened only if it shares scheme and host with the start URL. Pause,
 * resume and new-intent handling reach the live WebView through the companion's webViewRef, which
 * this class reads but never assigns, so those steps do nothing while it is null.
 */
package com.example.darisium

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.messaging.FirebaseMessaging
import unnamed.FcmTokenHolder

class MainActivity : AppCompatActivity() {

    private val startUrl = "https://game.webapp.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val cookieManager = CookieManager.getInstance()
        // Removing every cookie means each launch starts the site with no stored session; flush
        // writes the removal to disk.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.BLACK
            WindowInsetsControllerCompat(window, window.decorView).apply {
                isAppearanceLightStatusBars = false
            }
        }

        // Remote WebView inspection is turned on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Android 13 and later need a runtime grant to post notifications, so the request is
            // made only when it is missing.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A failed token fetch leaves the holder unchanged.
                FcmTokenHolder.setToken(task.result)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a duplicate.
            val channel = NotificationChannel(
                "webview_channel",
                "WebView Push",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        // A push notification may carry a URL to open instead of the start page
        val pushUrl = intent.getStringExtra("url")?.takeIf { isSameSite(it, startUrl) }

        setContent {
            WebViewScreen(pushUrl ?: startUrl)
        }
    }

    private fun isSameSite(url: String, base: String): Boolean {
        val uri = Uri.parse(url)
        val baseUri = Uri.parse(base)
        return uri.scheme.equals(baseUri.scheme, ignoreCase = true) &&
            uri.host != null &&
            uri.host.equals(baseUri.host, ignoreCase = true)
    }

    override fun onPause() {
        super.onPause()
        runOnUiThread {
            // The page's music hook, if defined, runs before the WebView pauses.
            webViewRef?.value?.let { wv ->
                wv.evaluateJavascript(
                    "if (typeof pauseBackgroundMusic === 'function') pauseBackgroundMusic();",
                    null
                )
                wv.onPause()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        runOnUiThread {
            webViewRef?.value?.let { wv ->
                wv.evaluateJavascript(
                    "if (typeof resumeBackgroundMusic === 'function') resumeBackgroundMusic();",
                    null
                )
                wv.onResume()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If no WebView is registered yet, the pushed URL is dropped.
        intent.getStringExtra("url")?.takeIf { isSameSite(it, startUrl) }?.let { webViewRef?.value?.loadUrl(it) }
    }

    companion object {
        var webViewRef: MutableState<WebView?>? = null
    }
}
