/*
 * Embeds a full-size WebView with JavaScript on in Compose and loads the URL once, when the
 * factory creates the view.
 */
package com.example.darisium

import android.view.ViewGroup.LayoutParams
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewScreen(url: String) {
    AndroidView(factory = { context ->
        WebView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            loadUrl(url)
            // Other code reaches this view through MainActivity.webViewRef.
            MainActivity.webViewRef = mutableStateOf(this)
        }
    })
}
