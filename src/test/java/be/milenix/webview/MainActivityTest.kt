/*
 * Robolectric tests that drive MainActivity by calling its WebViewClient and WebChromeClient
 * callbacks on the shadowed WebView. They check what the activity loads, shows, starts or answers.
 * Top-level helpers build fake main-frame requests, report a page as started and finished, and
 * find views by tag or visible text. Both test classes write the "introduced" preference before
 * building the activity, so it opens either the first-run welcome or the site itself.
 * MainActivityTest covers first run, bottom navigation, failures, links and web dialogs.
 * SiteJobsTest covers refresh, back, notifications, popups, offline recovery, file choosing,
 * permissions and the site's language and theme.
 */
package be.milenix.webview

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * A fake main-frame GET by default, made with a user gesture, with no redirect and no headers, as
 * passed to error and link callbacks.
 */
private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * The shadow WebView never loads anything, so the start and finish callbacks are sent by hand, and
 * the looper then runs whatever the activity posted in response.
 */
private fun WebView.finishes(url: String) {
    shadowOf(this).webViewClient.onPageStarted(this, url, null)
    shadowOf(this).webViewClient.onPageFinished(this, url)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The site counts as shown when there is no error view and the WebView is visible.
 */
private fun MainActivity.showsSite(view: WebView) = find("connection_error") == null && view.visibility == View.VISIBLE

private fun MainActivity.find(tag: String): View? = window.decorView.findViewWithTag(tag)

/**
 * Collects text depth-first. TextView subclasses such as buttons contribute their text; other leaf
 * views contribute nothing.
 */
private fun View.texts(): List<String> = when (this) {
    is android.widget.TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

private fun dialogButton(label: String): View {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
    val content = dialog.window!!.decorView
    // The !! makes the test fail on the spot when the latest dialog has no view with this label.
    return content.findViewsWithText(label)!!
}

/**
 * The last match in depth-first child order is returned, so a button added after a message
 * containing the same words is picked over the message.
 */
private fun View.findViewsWithText(label: String): View? {
    val found = ArrayList<View>()
    findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    return found.lastOrNull()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SafeBrowsingWebView::class])
class MainActivityTest {
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(introduced: Boolean = true): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("milenix", Context.MODE_PRIVATE)
            .edit().putBoolean("introduced", introduced).commit()
        // setup runs create, start and resume. The idle that follows lets posted startup work
        // finish before the test looks at the screen.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * loadUrl only records the URL on the shadow, so finishes is called to play the page
     * callbacks.
     */
    private fun MainActivity.page(url: String) = web!!.also { it.loadUrl(url) }.finishes(url)

    @Test
    fun firstRunWelcomeThenLogoIntroThenSiteAndReturningUserGoesStraightToSite() {
        // On first run the welcome is shown and no WebView exists yet.
        val first = start(introduced = false)
        fun press(label: String) { first.window.decorView.findViewsWithText(label)!!.performClick(); idle() }
        fun intro(): LogoIntroView? = ArrayList<View>().also {
            first.window.decorView.findViewsWithText(it, "Présentation MileNix", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.firstOrNull() as LogoIntroView?
        assertNull(first.web)
        // After two forward steps, back returns one step, and the final step's label must be gone.
        // One more step and the start button leads to the site.
        press("Suivant")
        press("Suivant")
        first.onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(first.window.decorView.findViewsWithText("Commencer"))
        press("Suivant")
        press("Commencer")
        val view = first.web!!
        assertEquals(UrlPolicy.HOME, shadowOf(view).lastLoadedUrl)
        val logo = intro()!!
        first.page(UrlPolicy.HOME)
        // The logo intro's texture callback is invoked by hand with a 720 × 1080 surface. One
        // second of looper time is then run, after which the intro must have been removed.
        logo.onSurfaceTextureAvailable(android.graphics.SurfaceTexture(0), 720, 1080)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(intro())
        // Skipping the welcome loads the home page directly, and a returning user gets the home
        // page with no welcome at all.
        val skipped = start(introduced = false)
        skipped.window.decorView.findViewsWithText("Passer")!!.performClick()
        idle()
        assertEquals(UrlPolicy.HOME, shadowOf(skipped.web!!).lastLoadedUrl)
        assertEquals(UrlPolicy.HOME, shadowOf(start().web!!).lastLoadedUrl)
    }

    @Test
    fun homeLoadsAndBottomNavigationReachesEachDestination() {
        val activity = start()
        activity.page(UrlPolicy.HOME)
        assertNull(activity.find("connection_error"))
        val view = activity.web!!
        // Bottom destinations by index: 1 loads the contact page, 3 the French dossier URL, 2 runs
        // the assistant script instead of loading, and 0 loads home.
        activity.navigateBottom(1)
        assertEquals("https://milenix.be/contact", shadowOf(view).lastLoadedUrl)
        activity.page("https://milenix.be/contact")
        activity.navigateBottom(3)
        assertEquals(DossierDestination.url("fr"), shadowOf(view).lastLoadedUrl)
        activity.navigateBottom(2)
        assertEquals("window.__milenixNavigation?.assistant()", shadowOf(view).lastEvaluatedJavascript)
        activity.page(DossierDestination.url("fr"))
        activity.navigateBottom(0)
        assertEquals(UrlPolicy.HOME, shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun failuresShowConnectionViewAndRetry() {
        val activity = start()
        val view = activity.web!!
        // An off-site URL reported as started shows the blocked failure without any error
        // callback.
        shadowOf(view).webViewClient.onPageStarted(view, "https://evil.example/", null)
        assertTrue(activity.find("connection_error")!!.texts().contains(Words("fr").failureTitle(FailureKind.BLOCKED)))
        activity.page(UrlPolicy.HOME)
        // A 503 on the main-frame request switches the error view to the server failure title.
        shadowOf(view).webViewClient.onReceivedHttpError(view, request(UrlPolicy.HOME), android.webkit.WebResourceResponse("text/html", "utf-8", 503, "Down", emptyMap(), null))
        assertTrue(activity.find("connection_error")!!.texts().contains(Words("fr").failureTitle(FailureKind.SERVER)))
        val reloads = shadowOf(view).reloadInvocations
        // Retry must reload exactly once, and the finished page must then replace the error view.
        activity.find("connection_retry")!!.performClick()
        assertEquals(reloads + 1, shadowOf(view).reloadInvocations)
        view.finishes(UrlPolicy.HOME)
        assertTrue(activity.showsSite(view))
    }

    @Test
    fun externalLinksOpenViewOrDial() {
        val activity = start()
        activity.page(UrlPolicy.HOME)
        val view = activity.web!!
        val client = shadowOf(view).webViewClient
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Returning false means the WebView keeps an official link inside itself.
        assertTrue(!client.shouldOverrideUrlLoading(view, request("https://milenix.be/contact")))
        // Dial links give ACTION_DIAL; mail, off-site and custom-scheme links give ACTION_VIEW. In
        // every case the original URL is the intent's data.
        for ((url, action) in listOf("tel:+3221234567" to Intent.ACTION_DIAL, "mailto:info@milenix.be" to Intent.ACTION_VIEW, "https://example.org/" to Intent.ACTION_VIEW, "whatsapp://send?phone=32470000000" to Intent.ACTION_VIEW)) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(url)))
            // nextStartedActivity removes the intent it returns, so each loop step checks its own
            // link.
            val started = app.nextStartedActivity
            assertEquals(action, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun webDialogsShowLocalLabelsAndSettleOnce() {
        // A Dutch default locale makes the dialogs use Dutch labels, which the button lookups
        // below depend on.
        Locale.setDefault(Locale("nl"))
        val activity = start()
        activity.page(UrlPolicy.HOME)
        val view = activity.web!!
        val chrome = shadowOf(view).webChromeClient
        var settled = 0
        // settled counts every time a JavaScript result is confirmed or cancelled, so each dialog
        // must add exactly one.
        val confirm = JsResult { settled++ }
        chrome.onJsConfirm(view, UrlPolicy.HOME, "Verder?", confirm)
        idle()
        dialogButton("Bevestigen").performClick()
        idle()
        assertEquals(1, settled)
        val prompt = JsPromptResult { settled++ }
        // The prompt's default text is placed in the input. Pressing OK without editing it must
        // return that default as stringResult.
        chrome.onJsPrompt(view, UrlPolicy.HOME, "Naam?", "Anna", prompt)
        idle()
        dialogButton("OK").performClick()
        idle()
        assertEquals(2, settled)
        assertEquals("Anna", prompt.stringResult)
        val leave = JsResult { settled++ }
        chrome.onJsBeforeUnload(view, UrlPolicy.HOME, "Verlaten?", leave)
        idle()
        // Cancelling the leave dialog must cancel the result rather than confirm it.
        dialogButton("Annuleren").performClick()
        idle()
        assertTrue(shadowOf(leave).wasCancelled())
        val sent = mutableListOf<Int>()
        // The handler records each delivered message's what. Cancelling resubmission must send
        // only the first message (what 0), never the resend message (what 1).
        val target = android.os.Handler(Looper.getMainLooper()) { sent += it.what; true }
        shadowOf(view).webViewClient.onFormResubmission(view, target.obtainMessage(0), target.obtainMessage(1))
        idle()
        dialogButton("Annuleren").performClick()
        idle()
        assertEquals(listOf(0), sent)
    }

    @Test
    fun arabicAlertLabel() {
        Locale.setDefault(Locale("ar"))
        val activity = start()
        activity.page(UrlPolicy.HOME)
        val view = activity.web!!
        var result = 0
        // The alert label must come in Arabic under an Arabic locale, and pressing it must settle
        // the result once.
        shadowOf(view).webChromeClient.onJsAlert(view, UrlPolicy.HOME, "تنبيه", JsResult { result++ })
        idle()
        dialogButton("موافق").performClick()
        idle()
        assertEquals(1, result)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SafeBrowsingWebView::class])
class SiteJobsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The controller is kept so the notification test can deliver a new intent to the same
     * activity.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    private fun site(): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("milenix", Context.MODE_PRIVATE)
            .edit().putBoolean("introduced", true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().also { it.web!!.finishes(UrlPolicy.HOME) }
    }

    /**
     * Replies to the most recent evaluateJavascript callback, as the page would answer the
     * activity's script.
     */
    private fun WebView.answer(value: String) = shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(value)

    @Test
    fun pullToRefreshReloadsThePage() {
        val activity = site()
        val view = activity.web!!
        val layout = view.parent as PullRefreshLayout
        fun touch(action: Int, y: Float) = layout.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 50f, y, 0))
        // The down event triggers the touch check script, and the "true" answer allows a pull from
        // that point. The first move of 50 px starts the pull from y = 60. The move to 400 adds
        // 340 px, which the test relies on exceeding the 96 dp threshold, so the release reloads
        // once.
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        view.answer("true")
        touch(android.view.MotionEvent.ACTION_MOVE, 60f)
        touch(android.view.MotionEvent.ACTION_MOVE, 400f)
        touch(android.view.MotionEvent.ACTION_UP, 400f)
        // Answers whatever script callback is still pending after the gesture.
        view.answer("false")
        assertEquals(1, shadowOf(view).reloadInvocations)
    }

    @Test
    fun backWalksWebHistoryThenLeavesFromHome() {
        val activity = site()
        val view = activity.web!!
        shadowOf(view).webViewClient.onPageStarted(view, "https://milenix.be/contact", null)
        shadowOf(view).webViewClient.onReceivedHttpError(view, request("https://milenix.be/contact"), android.webkit.WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        // With an error view showing, back removes it instead of closing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(activity.find("connection_error"))
        assertTrue(!activity.isFinishing)
        view.loadUrl("https://milenix.be/contact")
        shadowOf(view).webViewClient.onPageStarted(view, "https://milenix.be/contact", null)
        shadowOf(view).setCanGoBack(true)
        // With web history available, back goes back in the WebView. On the home page with no
        // history, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        view.loadUrl(UrlPolicy.HOME)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushNotificationShownOnceAndOpensItsTarget() {
        val activity = site()
        // Notification permission is granted so the service is allowed to post.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(MileNixMessagingService::class.java)
        val message = android.os.Bundle().apply {
            putString("google.message_id", "m1")
            putString("title", "Dossier")
            putString("body", "Nouveau message")
            putString("url", "https://milenix.be/contact")
        }
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(message))
        // The same message id is delivered twice, and only one notification may result.
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(message))
        val manager = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        assertEquals(1, manager.allNotifications.size)
        // The notification's content intent is replayed as a new intent to the running activity,
        // which must load the linked page.
        val tap = shadowOf(manager.allNotifications[0].contentIntent).savedIntent
        controller.newIntent(tap)
        assertEquals("https://milenix.be/contact", shadowOf(activity.web!!).lastLoadedUrl)
    }

    @Test
    fun popupOpensInTheMainViewAndFullscreenVideoComesAndGoes() {
        val activity = site()
        val view = activity.web!!
        val chrome = shadowOf(view).webChromeClient
        val transport = view.WebViewTransport()
        // The transport travels inside a Message on the main looper. After idle, the activity has
        // filled it with a popup WebView.
        val message = android.os.Message.obtain(android.os.Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(view, false, true, message))
        idle()
        val popup = transport.webView!!
        // When the popup starts loading a page, that URL must be loaded in the main view instead.
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://milenix.be/contact", null)
        assertEquals("https://milenix.be/contact", shadowOf(view).lastLoadedUrl)
        var hidden = 0
        // A fullscreen custom view hides the main WebView. Back must call the hide callback once
        // and bring the WebView back.
        chrome.onShowCustomView(View(activity)) { hidden++ }
        assertEquals(View.GONE, view.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun offlineAndRendererFailuresRetryAndRecoverWithTheNetwork() {
        val activity = site()
        val view = activity.web!!
        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Gives the active network exactly the listed capabilities, tells every registered network
        // callback, and runs the looper.
        fun capabilities(vararg kinds: Int) = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { caps ->
            kinds.forEach { shadowOf(caps).addCapability(it) }
            shadowOf(connectivity).setNetworkCapabilities(network, caps)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
            idle()
        }
        // With no capabilities at all, the network counts as offline, so the name lookup failure
        // shows the network icon.
        capabilities()
        val lookup = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(view).webViewClient.onReceivedError(view, request(UrlPolicy.HOME), lookup)
        assertEquals(Words("fr").network, ((activity.find("connection_error") as ViewGroup).getChildAt(0) as android.widget.ImageView).contentDescription)
        val reloads = shadowOf(view).reloadInvocations
        // Once the network has internet and is validated, the page must reload exactly once
        // without the user pressing retry.
        capabilities(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertEquals(reloads + 1, shadowOf(view).reloadInvocations)
        view.finishes(UrlPolicy.HOME)
        assertTrue(activity.showsSite(view) && activity.window.decorView.findViewsWithText("Mon dossier")!!.isShown)
        val gone = object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the app handled the renderer loss. The activity must
        // also drop its WebView and show the renderer failure.
        assertTrue(shadowOf(view).webViewClient.onRenderProcessGone(view, gone))
        assertNull(activity.web)
        assertTrue(activity.find("connection_error")!!.texts().contains(Words("fr").failureTitle(FailureKind.RENDERER)))
        activity.find("connection_retry")!!.performClick()
        // Retry creates a new WebView that loads home.
        assertEquals(UrlPolicy.HOME, shadowOf(activity.web!!).lastLoadedUrl)
        activity.web!!.finishes(UrlPolicy.HOME)
        assertTrue(activity.showsSite(activity.web!!))
    }

    @Test
    fun fileChooserTakesAPhotoThroughCaptureActivityOrOpensTheGalleryAndCancelReturnsNull() {
        val activity = site()
        // A camera app is registered for image capture, and the test then expects the photo option
        // to go through CaptureActivity.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } },
        )
        val view = activity.web!!
        val results = mutableListOf<List<Uri>?>()
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        fun choose(label: String): Intent {
            shadowOf(view).webChromeClient.onShowFileChooser(view, { results += it?.toList() }, params)
            idle()
            dialogButton(label).performClick()
            idle()
            // When no activity is started for a result, as with the cancel label, an empty Intent
            // is returned instead.
            return shadowOf(activity).nextStartedActivityForResult?.intent ?: Intent()
        }
        val camera = choose("Prendre une photo")
        assertEquals(CaptureActivity::class.java.name, camera.component!!.className)
        // One byte is written at the file named by the capture URI's last segment before the OK
        // result arrives, and the chooser must then receive that URI.
        java.io.File(activity.cacheDir, "camera/" + camera.data!!.lastPathSegment).writeBytes(byteArrayOf(1))
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, Intent())
        assertEquals(listOf(camera.data), results.last())
        val gallery = choose("Choisir sur le téléphone")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.action)
        assertEquals("image/*", gallery.type)
        // A cancelled gallery pick and the dialog's cancel button must each deliver null to the
        // chooser callback.
        shadowOf(activity).receiveResult(gallery, android.app.Activity.RESULT_CANCELED, null)
        choose("Annuler")
        assertEquals(listOf(null, null), results.drop(1))
    }

    @Test
    fun cameraAndLocationRequestsAskThenGrantOrRefuse() {
        val activity = site()
        val chrome = shadowOf(activity.web!!).webChromeClient
        val outcome = mutableListOf<String>()
        fun camera(origin: String) = chrome.onPermissionRequest(object : android.webkit.PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { outcome += "camera" }
            override fun deny() { outcome += "denied" }
        })
        // Without the camera permission, a request from the official origin asks first, and
        // refusing denies it.
        camera("https://milenix.be/")
        idle()
        dialogButton("Refuser").performClick()
        idle()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        // With the camera permission granted, the official origin is granted at once and any other
        // origin is denied.
        camera("https://milenix.be/")
        camera("https://evil.example/")
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // With location granted, the other origin gets false immediately, while the official
        // origin asks and gets true after continuing. The order of outcome confirms this.
        for (origin in listOf("https://evil.example/", "https://milenix.be/")) {
            chrome.onGeolocationPermissionsShowPrompt(origin) { _, allow, _ -> outcome += "location $allow" }
        }
        idle()
        dialogButton("Continuer").performClick()
        idle()
        assertEquals(listOf("denied", "camera", "denied", "location false", "location true"), outcome)
    }

    @Test
    fun siteLanguageAndThemeReachTheBottomNavigation() {
        val activity = site()
        val view = activity.web!!
        // One second of looper time lets the activity run its language and theme probe script.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(shadowOf(view).lastEvaluatedJavascript.startsWith("JSON.stringify({lang:"))
        // evaluateJavascript delivers results JSON-encoded, so the JSON text is quoted once more.
        // The test expects siteDark to be stored as true from theme "dark" even though dark is
        // false, and the navigation labels to switch to Dutch.
        view.answer(org.json.JSONObject.quote("""{"lang":"nl-BE","theme":"dark","dark":false,"chat":false}"""))
        idle()
        assertTrue(activity.getSharedPreferences("milenix", Context.MODE_PRIVATE).getBoolean("siteDark", false))
        assertTrue(activity.window.decorView.findViewsWithText("Mijn dossier") != null)
    }
}
