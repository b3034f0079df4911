/*
 * Shadows WebView for tests so that these two engine calls answer instead of leaving callers
 * waiting.
 */
package be.milenix.webview

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Test stand-in for the WebView engine's safe-browsing start and drawn-frame callbacks, which Robolectric leaves unanswered. */
@Implements(WebView::class)
class SafeBrowsingWebView : ShadowWebView() {
    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        // Posting to the main looper keeps the callback asynchronous, so it fires only when the
        // test lets that looper run.
        android.os.Handler(android.os.Looper.getMainLooper()).post { callback.onComplete(requestId) }
    }

    companion object {
        @JvmStatic
        @Implementation
        fun startSafeBrowsing(context: Context, callback: ValueCallback<Boolean>?) = callback?.onReceiveValue(true)
    }
}
