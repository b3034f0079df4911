package be.milenix.webview

import android.Manifest
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : ComponentActivity() {
    private lateinit var root: FrameLayout
    var web: WebView? = null
    private lateinit var progress: ProgressBar
    private var refreshLayout: PullRefreshLayout? = null
    private var refreshIndicator: ProgressBar? = null
    var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var chooserCallback: ValueCallback<Array<Uri>>? = null
    private var cameraUri: Uri? = null
    private var cameraFile: File? = null
    private var photoChoice: AlertDialog? = null
    var logoIntroduction: LogoIntroView? = null; private set
    private var scriptDialog: AlertDialog? = null
    var formDestination: String? = null
    private var chatDisplayed = false
    private var loading = false
    private var networkUsable = false
    private var lastSuccessfulUrl: String? = null
    private var networkRegistered = false
    var destroyed = false
    var loadFailed = false
    private var failure: LoadFailure? = null
    private var error: View? = null
    private var darkErrorActive = false
    private var page = 0
    var navigationGeneration = 0L
    private var documentStartNavigation = false
    private lateinit var documents: Documents
    private lateinit var permissions: NativePermissions
    private var pendingOpenUrl: String? = null
    private var lang = Locale.getDefault().language.let { if (it in listOf("fr", "nl", "ar")) it else "fr" }
    private var requestedUrl = UrlPolicy.HOME
    private var requestedMethod = "GET"
    private var nativeTarget: String? = null
    private var bottomSelection = 0L
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val ready = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            handler.post {
                if (destroyed) return@post
                val restored = ready && !networkUsable
                networkUsable = ready
                if (!restored || failure?.recoverOnConnection != true) return@post
                if (!loading) retryPage()
            }
        }
        override fun onLost(network: Network) { handler.post { networkUsable = hasUsableNetwork() } }
    }
    private fun openTarget(intent: Intent?) =
        NotificationPayload.officialTarget(intent?.getStringExtra("target_url"))
            ?: NotificationPayload.officialTarget(intent?.getStringExtra("url"))

    private fun takeOpenTarget(): String? {
        val target = pendingOpenUrl
        pendingOpenUrl = null
        return target
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val target = openTarget(intent) ?: return
        val view = web
        if (view == null) {
            if (prefs.getBoolean("introduced", false)) showSite(savedState = null, firstUrl = target)
            else pendingOpenUrl = target
            return
        }
        bottomSelection += 1
        nativeTarget = target
        formDestination = null
        if (customView != null) hideCustom()
        loadGet(view, target)
    }

    private fun loadGet(view: WebView, target: String) {
        requestedMethod = "GET"
        view.loadUrl(target)
    }
    private val stopRefresh = Runnable { refreshIndicator?.visibility = View.GONE }
    private val io = Executors.newSingleThreadExecutor()
    private var cookies: CookieManager? = null
    private val handler = Handler(Looper.getMainLooper())
    private val prefs: SharedPreferences by lazy { getSharedPreferences("milenix", MODE_PRIVATE) }
    internal val words get() = Words(lang)
    private fun dp(n:Int)=(n*resources.displayMetrics.density).toInt(); private val dark get()=(resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES
    private val bg get()=if(dark)Color.rgb(13,15,18)else Color.WHITE; private val fg get()=if(dark)Color.WHITE else Color.rgb(15,17,20)
    private val muted get()=if(dark)Color.rgb(192,194,198)else Color.rgb(80,84,90); private val yellow=Color.rgb(247,198,0)

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),101)
        pendingOpenUrl=if(savedInstanceState==null)openTarget(intent)else savedInstanceState.getString("pendingOpenUrl")
        page=savedInstanceState?.getInt("onboardingPage")?:0
        lang=savedInstanceState?.getString("language")?:lang
        documents = Documents(this)
        permissions = NativePermissions(this, { web?.url.orEmpty() }, { lang })
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root=FrameLayout(this)
        setContentView(root)
        ViewCompat.setOnApplyWindowInsetsListener(root){v, c ->
            val i=c.getInsets(WindowInsetsCompat.Type.systemBars()or WindowInsetsCompat.Type.displayCutout()or WindowInsetsCompat.Type.ime())
            val intro=!prefs.getBoolean("introduced", false)
            if(intro){ v.setPadding(0,0,0,0); (root.getChildAt(0) as? WelcomeView)?.setSystemInsets(i.left,i.top,i.right,i.bottom) }
            else if(failure?.kind in setOf(FailureKind.OFFLINE,FailureKind.TEMPORARY))v.setPadding(0,0,0,0)
            else v.setPadding(i.left, i.top, i.right, i.bottom)
            c
        }
        io.execute {
            val directory = File(cacheDir, "camera")
            val old = directory.listFiles()?.filter {
                System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L
            } ?: emptyList()
            for (file in old) file.delete()
        }
        if(prefs.getBoolean("introduced", false)){val target=takeOpenTarget();showSite(if(target==null)savedInstanceState?.getBundle("webState")else null, target?:UrlPolicy.HOME)} else showIntroduction()
        onBackPressedDispatcher.addCallback(this, object:OnBackPressedCallback(true){override fun handleOnBackPressed(){bottomSelection += 1
            if (formDestination == "dossier") formDestination = null
            if(customView!=null){hideCustom();return};val w=web?:run{if(prefs.getBoolean("introduced",false))finishAndRemoveTask()else if(page>0){page--;showIntroduction()}else finishAndRemoveTask();return};if(nativeTarget!=null&&lastSuccessfulUrl!=null&&w.url==lastSuccessfulUrl){nativeTarget=null;formDestination=null;w.stopLoading();requestedUrl=lastSuccessfulUrl!!;finishLoading();return};nativeTarget=null;val failed=failure;if(failed!=null&&lastSuccessfulUrl!=null&&w.url==lastSuccessfulUrl&&failed.url!=lastSuccessfulUrl){clearError();w.visibility=View.VISIBLE;finishLoading();return};if(UrlPolicy.home(w.url?:requestedUrl))finishAndRemoveTask() else if(w.canGoBack()){clearError();w.goBack()}else{clearError();w.loadUrl(UrlPolicy.HOME)}}})
        networkUsable = hasUsableNetwork()
        try { connectivity.registerDefaultNetworkCallback(networkCallback); networkRegistered = true } catch (_: Throwable) {}
    }

    private fun text(value: String, size: Float, color: Int = fg, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun button(value: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        textSize = 16f
        minHeight = dp(52)
        setTextColor(if (primary) Color.BLACK else fg)
        background = GradientDrawable().apply {
            setCornerRadius(dp(16).toFloat())
            setColor(if (primary) yellow else bg)
            if (!primary) setStroke(dp(1), if (dark) Color.DKGRAY else Color.LTGRAY)
        }
        setOnClickListener { action() }
    }

    fun navigateBottom(index: Int) {
        val view = web ?: return
        val current = view.url.orEmpty().takeIf(UrlPolicy::official) ?: return
        if (customView != null) return
        bottomSelection += 1
        val expected = bottomSelection
        val closeAssistant = "document.querySelector('milenix-ai')?.shadowRoot?.querySelector('dialog[open] [data-action=close]')?.click()"
        val inFlight = nativeTarget
        when (index) {
            2 -> {
                chatDisplayed = true
                view.evaluateJavascript("window.__milenixNavigation?.assistant()", null)
            }
            else -> {
                formDestination = when (index) { 1 -> "contact"; 3 -> "dossier"; else -> null }
                val target = when (index) {
                    0 -> UrlPolicy.HOME.takeIf { !UrlPolicy.home(current) || inFlight != null }
                    1 -> (UrlPolicy.HOME.trimEnd('/') + "/contact").takeIf { Uri.parse(current).path != "/contact" || inFlight != null }
                    3 -> DossierDestination.url(lang).takeIf { !DossierDestination.matches(current) || inFlight != null }
                    else -> null
                }
                if (target != null) {
                    if (target != inFlight) {
                        nativeTarget = target
                        view.evaluateJavascript(closeAssistant, null)
                        loadGet(view, target)
                    }
                } else {
                    // The page is already shown: close the assistant, then reveal the requested form.
                    view.evaluateJavascript(closeAssistant) {
                        if (!destroyed && web === view && expected == bottomSelection && !loadFailed) {
                            if (index == 1 || index == 3) revealForm(view)
                        }
                    }
                }
            }
        }
        handler.removeCallbacks(syncChrome)
        handler.postDelayed(syncChrome, 100)
    }
    private val webNavigationSource by lazy { assets.open("navigation.js").bufferedReader().use { it.readText() } }

    private fun configure(view:WebView){view.settings.apply{javaScriptEnabled=true;domStorageEnabled=true;cacheMode=WebSettings.LOAD_DEFAULT;setGeolocationEnabled(true);allowFileAccess=false;allowContentAccess=false;allowFileAccessFromFileURLs=false;allowUniversalAccessFromFileURLs=false;mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW;safeBrowsingEnabled=true;javaScriptCanOpenWindowsAutomatically=false;setSupportMultipleWindows(true);mediaPlaybackRequiresUserGesture=true;builtInZoomControls=false;displayZoomControls=false;useWideViewPort=true;loadWithOverviewMode=true};cookies=CookieManager.getInstance();cookies!!.setAcceptCookie(true);CookieManager.getInstance().setAcceptThirdPartyCookies(view,true)}

    private fun applyWebNavigation(view: WebView) {
        val generation = navigationGeneration
        if (!UrlPolicy.official(view.url.orEmpty())) return
        view.evaluateJavascript(webNavigationSource) {
            if (!destroyed && web === view && !loadFailed && generation == navigationGeneration) {
                if (formDestination != null) revealForm(view) else if (error == null && customView == null) view.visibility = View.VISIBLE
            }
        }
    }

    private fun revealForm(view: WebView, remaining: Int = 60) {
        val destination = formDestination ?: return
        val generation = navigationGeneration
        if (destination == "dossier" && !DossierDestination.matches(view.url)) return
        val script = "window.__milenixNavigation?.form('$destination') === true"
        view.evaluateJavascript(script) {
            if (destroyed || web !== view || loadFailed || generation != navigationGeneration || formDestination != destination) return@evaluateJavascript
            if (destination == "dossier") {
                if (it == "true" || !loading) formDestination = null
            } else if (it == "true" || remaining <= 0) {
                formDestination = null
                if (customView == null) view.visibility = View.VISIBLE
            } else {
                handler.postDelayed(
                    { if (generation == navigationGeneration && formDestination == "contact") revealForm(view, remaining - 1) },
                    100,
                )
            }
        }
    }

    private fun refreshSite(view: WebView) {
        if (loading || failure != null || !UrlPolicy.official(view.url.orEmpty())) return
        view.evaluateJavascript(
            "!!document.querySelector('milenix-ai')?.shadowRoot?.querySelector('dialog[open]')",
        ) { chatOpen ->
            if (chatOpen != "false" || destroyed || web !== view || loading || failure != null) return@evaluateJavascript
            loading = true
            refreshIndicator?.let { it.alpha = 1f; it.visibility = View.VISIBLE }
            handler.removeCallbacks(stopRefresh)
            handler.postDelayed(stopRefresh, 20000)
            view.reload()
        }
    }

    private fun showSite(savedState:Bundle?, firstUrl:String=UrlPolicy.HOME){root.removeAllViews();root.layoutDirection=View.LAYOUT_DIRECTION_LTR;chrome()
        val view=WebView(this).also{web=it};configure(view); documentStartNavigation = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (documentStartNavigation) WebViewCompat.addDocumentStartJavaScript(view, webNavigationSource, setOf("https://milenix.be", "https://www.milenix.be"))
        val refresh = PullRefreshLayout(this).also { refreshLayout = it }
        refresh.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(refresh, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { bottomMargin = dp(68) })
        val bottom = BottomNavigationView(this, ::navigateBottom)
        root.addView(bottom, FrameLayout.LayoutParams(MATCH_PARENT, dp(68), Gravity.BOTTOM))
        bottom.update(lang, dark, 0)
        bottomNavigation = bottom
        refresh.canRefresh = { !chatDisplayed && !loading && failure == null && customView == null && !view.canScrollVertically(-1) }
        refresh.checkTouch = { x, y, callback ->
            if (!UrlPolicy.official(view.url.orEmpty())) callback(false) else {
                val fx = x.toFloat() / view.width.coerceAtLeast(1)
                val fy = y.toFloat() / view.height.coerceAtLeast(1)
                view.evaluateJavascript(
                    "(function(){" +
                        "var ai=document.querySelector('milenix-ai');" +
                        "if(ai&&ai.shadowRoot&&ai.shadowRoot.querySelector('dialog[open]'))return false;" +
                        "var e=document.elementFromPoint($fx*innerWidth,$fy*innerHeight);" +
                        "if(!e)return false;" +
                        "while(e&&e!==document.body&&e!==document.documentElement){" +
                        "if(/^(INPUT|TEXTAREA|SELECT|VIDEO)$/.test(e.tagName)||e.isContentEditable||e.getAttribute('role')==='dialog')return false;" +
                        "var c=getComputedStyle(e);" +
                        "if(e.scrollHeight>e.clientHeight+2&&/(auto|scroll)/.test(c.overflowY))return false;" +
                        "e=e.parentElement;}" +
                        "return (document.scrollingElement||document.documentElement).scrollTop<=0;}" +
                        ")()",
                ) { callback(it == "true") }
            }
        }
        refreshIndicator = ProgressBar(this).apply {
            tag = "refresh_indicator"
            visibility = View.GONE
            contentDescription = words.refresh
            indeterminateTintList = ColorStateList.valueOf(yellow)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bg) }
            setPadding(dp(6), dp(6), dp(6), dp(6))
            elevation = dp(4).toFloat()
        }
        root.addView(refreshIndicator, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(12) })
        refresh.onPull = { distance ->
            refreshIndicator?.let { indicator ->
                indicator.visibility = if (distance > 0f) View.VISIBLE else View.GONE
                indicator.alpha = distance.coerceAtLeast(0.3f)
            }
        }
        refresh.onRefresh = { refreshSite(view) }
        ViewCompat.addAccessibilityAction(view, words.refresh) { _, _ ->
            if (!loading && !view.canScrollVertically(-1)) { refresh.onRefresh.invoke(); true } else false
        }
        progress=ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal).apply{max=100;progressTintList=ColorStateList.valueOf(yellow)}
        root.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT,dp(3),Gravity.TOP))
        view.webViewClient=object:WebViewClient(){
            override fun shouldOverrideUrlLoading(v:WebView,r:WebResourceRequest):Boolean{
                if(!r.isForMainFrame)return false; val url=r.url.toString(); if(UrlPolicy.official(url)) requestedMethod=r.method; return this@MainActivity.route(url,r.hasGesture())
            }
            override fun onPageStarted(v:WebView,url:String?,icon:Bitmap?){
                navigationGeneration += 1
                if (formDestination == "dossier" && !DossierDestination.matches(url)) formDestination = null
                if (formDestination == "contact") v.visibility = View.VISIBLE
                else if (error != null || (!documentStartNavigation && !DossierDestination.matches(url))) v.visibility = View.INVISIBLE
                permissions.cancelPending(); loadFailed=false; loading=true; progress.visibility=View.VISIBLE; url?.let{requestedUrl=it}
                if(url!=null&&!UrlPolicy.official(url)){v.stopLoading();showError(LoadFailure(UrlPolicy.HOME,FailureKind.BLOCKED))}
            }
            override fun onPageCommitVisible(v:WebView,url:String?){
                if(destroyed||web!==v||loadFailed||url?.substringBefore('#') != requestedUrl.substringBefore('#'))return
                nativeTarget=null
                if (DossierDestination.matches(url)) {
                    clearError()
                    if (customView == null) v.visibility = View.VISIBLE
                    if (formDestination == "dossier") applyWebNavigation(v)
                } else if (formDestination == "contact") applyWebNavigation(v)
                if (v.visibility == View.VISIBLE) logoIntroduction?.siteReady()
            }
            override fun onPageFinished(v:WebView,url:String?){
                if(destroyed||web!==v||loadFailed||url?.substringBefore('#') != requestedUrl.substringBefore('#'))return
                nativeTarget = null
                clearError()
                finishLoading()
                flushCookies()
                darkErrorActive = false
                val generation = navigationGeneration
                if (url != null && UrlPolicy.official(url)) v.postVisualStateCallback(generation, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (!destroyed && web === v && generation == navigationGeneration && v.url == url && error == null && customView == null && formDestination == null) v.visibility = View.VISIBLE
                    }
                })
                if (logoIntroduction != null) v.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) { logoIntroduction?.siteReady() }
                })
                if (url != null && UrlPolicy.official(url)) lastSuccessfulUrl = url
                applyWebNavigation(v)
                syncWebChrome()
                handler.removeCallbacks(syncChrome)
                handler.postDelayed(syncChrome,500)
            }
            override fun onReceivedError(v:WebView,r:WebResourceRequest,e:WebResourceError){if(!r.isForMainFrame||r.url.toString().substringBefore('#') != requestedUrl.substringBefore('#'))return
                val offline = if (!hasUsableNetwork()) e.errorCode in setOf(
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_TIMEOUT,
                    WebViewClient.ERROR_IO,
                ) else false
                showError(LoadFailure(r.url.toString(), if (offline) FailureKind.OFFLINE else if (e.errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) FailureKind.CERTIFICATE else FailureKind.TEMPORARY, r.method))
            }
            override fun onReceivedHttpError(v:WebView,r:WebResourceRequest,e:WebResourceResponse){if(!r.isForMainFrame||r.url.toString().substringBefore('#') != requestedUrl.substringBefore('#')||e.statusCode<400)return;showError(LoadFailure(r.url.toString(),FailureKind.SERVER,r.method,e.statusCode))}
            override fun onReceivedSslError(v:WebView,h:SslErrorHandler,e:SslError){h.cancel();if(e.url.substringBefore('#') != requestedUrl.substringBefore('#'))return;showError(LoadFailure(requestedUrl,FailureKind.CERTIFICATE,requestedMethod))}
            override fun onFormResubmission(v:WebView,d:Message,r:Message){scriptDialog?.cancel();scriptDialog=NativeDialog.show(this@MainActivity,lang,words.resend,words.retry,words.cancel,onPositive={r.sendToTarget()}, onDismiss={d.sendToTarget();finishLoading()})}
            override fun onSafeBrowsingHit(v:WebView,r:WebResourceRequest,threat:Int,reply:SafeBrowsingResponse){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1)reply.backToSafety(true)}
            override fun onRenderProcessGone(v:WebView,d:RenderProcessGoneDetail):Boolean{permissions.cancelPending(); refreshLayout?.removeView(v);v.destroy();web=null;showError(LoadFailure(requestedUrl,FailureKind.RENDERER,requestedMethod));return true}
        }
        view.webChromeClient=object:WebChromeClient(){
            override fun onJsAlert(v:WebView,url:String,message:String,callback:JsResult):Boolean{if(!UrlPolicy.official(url))return false;scriptDialog?.cancel();scriptDialog=NativeDialog.show(this@MainActivity,lang,message,words.ok,onPositive={callback.confirm()},onDismiss={callback.cancel()});return true}
            override fun onJsConfirm(v:WebView,url:String,message:String,callback:JsResult):Boolean{if(!UrlPolicy.official(url))return false;scriptDialog?.cancel();scriptDialog=NativeDialog.show(this@MainActivity,lang,message,if(lang=="ar")"تأكيد"else if(lang=="nl")"Bevestigen"else"Confirmer",words.cancel,onPositive={callback.confirm()},onDismiss={callback.cancel()});return true}
            override fun onJsBeforeUnload(v:WebView,url:String,message:String,callback:JsResult)=onJsConfirm(v,url,message,callback)
            override fun onJsPrompt(v:WebView,url:String,message:String,defaultValue:String,callback:JsPromptResult):Boolean{if(!UrlPolicy.official(url))return false;scriptDialog?.cancel();scriptDialog=NativeDialog.show(this@MainActivity,lang,message,words.ok,words.cancel,defaultValue,{callback.confirm(it)},{callback.cancel()});return true}
            override fun onProgressChanged(v:WebView,value:Int){progress.progress=value;progress.visibility=if(value<100&&failure==null)View.VISIBLE else View.GONE}
            override fun onPermissionRequest(request: PermissionRequest) { permissions.media(request) }
            override fun onPermissionRequestCanceled(request: PermissionRequest) { permissions.cancelled(request) }
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) { permissions.geolocation(origin, callback) }
            override fun onGeolocationPermissionsHidePrompt() { permissions.hideGeolocation() }
            override fun onShowFileChooser(v:WebView,callback:ValueCallback<Array<Uri>>,params:FileChooserParams):Boolean{if(!UrlPolicy.official(v.url.orEmpty())){callback.onReceiveValue(null);return true}; chooseFiles(callback, params); return true}
            override fun onShowCustomView(custom: View, callback: CustomViewCallback) {if (customView != null) { callback.onCustomViewHidden(); return }; customView = custom; customCallback = callback; root.addView(custom, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); view.visibility = View.GONE}
            override fun onHideCustomView() { hideCustom() }
            override fun onCreateWindow(v:WebView,dialog:Boolean,user:Boolean,msg:Message):Boolean{if(!user||!UrlPolicy.official(v.url.orEmpty()))return false
                return WebView(this@MainActivity).also{
                    var handled = false
                    // The popup only serves to catch the target URL; it is then opened in the main view or routed out.
                    fun handle(url: String) {
                        if (handled) return
                        handled = true
                        if (UrlPolicy.official(url)) view.loadUrl(url) else this@MainActivity.route(url, true)
                        this@MainActivity.handler.post { it.destroy() }
                    }
                    configure(it); it.settings.javaScriptEnabled=false
                    it.webViewClient=object:WebViewClient(){override fun onPageStarted(v:WebView,url:String?,f:Bitmap?){url?.let(::handle)};override fun shouldOverrideUrlLoading(v:WebView,r:WebResourceRequest):Boolean{handle(r.url.toString());return true}}
                    (msg.obj as WebView.WebViewTransport).webView=it;msg.sendToTarget()
                    handler.postDelayed({ if (!handled) { handled = true; it.destroy() } }, 10_000)
                }.let{true}}
        }
        view.setDownloadListener { url, userAgent, disposition, mime, _ -> documents.download(view, url, userAgent, disposition, mime) }
        view.setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_UP) { handler.removeCallbacks(syncChrome); handler.postDelayed(syncChrome, 350) }; false }
        val load = { if (!destroyed && web === view && (savedState == null || view.restoreState(savedState) == null)) view.loadUrl(firstUrl) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) WebView.startSafeBrowsing(this) { load() } else load()
    }
    private val syncChrome = object : Runnable {
        override fun run() {
            syncWebChrome()
            if (!destroyed && web != null) handler.postDelayed(this, 500)
        }
    }
    internal fun clearError(){val wasOffline=failure?.kind in setOf(FailureKind.OFFLINE,FailureKind.TEMPORARY);error?.let{root.removeView(it)};error=null;failure=null;if(wasOffline){bottomNavigation?.visibility=View.VISIBLE;chrome();ViewCompat.requestApplyInsets(root)};web?.importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_AUTO}
    private fun showError(problem:LoadFailure){logoIntroduction?.siteReady();if(destroyed)return;nativeTarget=null;if(formDestination=="dossier")formDestination=null;clearError();failure=problem;loadFailed=true;finishLoading();ViewCompat.getWindowInsetsController(root)?.hide(WindowInsetsCompat.Type.ime());web?.visibility=View.INVISIBLE;web?.importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;val hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);val night=hour<7||hour>=19;val darkBase=if(prefs.contains("siteDark"))prefs.getBoolean("siteDark",false)else dark||night;darkErrorActive=darkErrorActive||darkBase;val box=ConnectionView(this,words,problem,darkErrorActive){retryPage(true)};root.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));error=box
        if(problem.kind in setOf(FailureKind.OFFLINE,FailureKind.TEMPORARY)){bottomNavigation?.visibility=View.GONE;root.setPadding(0,0,0,0);chrome(true);ViewCompat.requestApplyInsets(root)}}
    private var bottomNavigation: BottomNavigationView? = null

    private fun chrome(dark: Boolean = this.dark) {
        val useDark = dark && !(failure?.kind in setOf(FailureKind.OFFLINE, FailureKind.TEMPORARY))
        root.setBackgroundColor(if (useDark) Color.rgb(13, 15, 18) else Color.WHITE)
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = !useDark
            isAppearanceLightNavigationBars = !useDark
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    private fun showIntroduction(){root.removeAllViews();chrome(false);root.layoutDirection=View.LAYOUT_DIRECTION_LTR
        WindowCompat.getInsetsController(window, root).apply { systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; hide(WindowInsetsCompat.Type.systemBars()) }
        root.addView(
            WelcomeView(this, page, { page = it }, { completeIntroduction(true) }, { completeIntroduction(false) }),
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
        )
        ViewCompat.requestApplyInsets(root)
    }
    private fun completeIntroduction(playLogo: Boolean) {
        prefs.edit().putBoolean("introduced", true).apply()
        showSite(savedState = null, firstUrl = takeOpenTarget() ?: UrlPolicy.HOME)
        if (!playLogo) { restoreBars(); return }
        val intro = LogoIntroView(this) { logoIntroduction?.let(root::removeView); logoIntroduction = null; restoreBars() }
        logoIntroduction = intro
        root.addView(intro, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (failure != null) intro.siteReady()
    }

    private fun restoreBars() {
        WindowCompat.getInsetsController(window, root).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            show(WindowInsetsCompat.Type.systemBars())
        }
        ViewCompat.requestApplyInsets(root)
    }

    private fun chooseFiles(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        photoChoice?.dismiss()
        photoChoice = null
        chooserCallback?.onReceiveValue(null)
        chooserCallback = callback
        web?.evaluateJavascript(
            """
            (() => {
                const visit = root => {
                    root.querySelectorAll('input[type="file"]').forEach(input => {
                        if (input.__milenixCancelGuard) return;
                        const cleanup = () => {
                            input.removeEventListener('cancel', cancel, true);
                            input.removeEventListener('change', cleanup, true);
                            delete input.__milenixCancelGuard;
                        };
                        const cancel = event => { event.stopPropagation(); cleanup(); };
                        input.__milenixCancelGuard = true;
                        input.addEventListener('cancel', cancel, true);
                        input.addEventListener('change', cleanup, true);
                    });
                    root.querySelectorAll('*').forEach(element => {
                        if (element.shadowRoot) visit(element.shadowRoot);
                    });
                };
                visit(document);
            })();
            """.trimIndent(),
            null,
        )
        val possibleTypes = params.acceptTypes
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { accept ->
                when {
                    accept.startsWith('.') -> MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(accept.drop(1).lowercase(Locale.ROOT))
                    accept matches Regex("[a-zA-Z0-9.+-]+/([a-zA-Z0-9.+-]+|\\*)") -> accept
                    else -> null
                }
            }
            .distinct()
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (possibleTypes.size == 1) possibleTypes[0] else "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        if (possibleTypes.size > 1) {
            picker.putExtra(Intent.EXTRA_MIME_TYPES, possibleTypes.toTypedArray())
        }
        val wantsImage = possibleTypes.isEmpty() || possibleTypes.any { it.startsWith("image/") || it == "*/*" }
        val wantsVideo = possibleTypes.any { it.startsWith("video/") }
        val camera = if (wantsImage || wantsVideo) {
            val directory = File(cacheDir, "camera").apply { mkdirs() }
            val file = File.createTempFile("capture-", if (wantsImage) ".jpg" else "", directory)
            val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
            val capture = Intent(this, CaptureActivity::class.java)
                .setData(uri)
                .putExtra("origin", web?.url.orEmpty())
                .putExtra("language", lang)
                .putExtra("video", !wantsImage)
            val nativeAction = if (wantsImage) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE
            val captureApp = Intent(nativeAction).resolveActivity(packageManager)
            val captureIntent = capture.takeIf { captureApp != null }
            if (captureIntent != null) {
                cameraUri = uri
                cameraFile = file
            } else {
                file.delete()
            }
            captureIntent
        } else null
        val launch = { intent: Intent ->
            photoChoice = null
            try { files.launch(intent) } catch (_: Exception) { cancelChooser(callback); message(words.unavailable) }
        }
        when {
            params.isCaptureEnabled && camera != null -> launch(camera)
            camera != null -> {
                photoChoice = PhotoChoiceDialog.show(
                    this,
                    lang,
                    !wantsImage,
                    { launch(camera) },
                    { launch(picker) },
                    { cancelChooser(callback) },
                )
            }
            else -> launch(picker)
        }
    }

    private fun cancelChooser(callback: ValueCallback<Array<Uri>>) {
        if (chooserCallback !== callback) return
        photoChoice = null
        chooserCallback = null
        callback.onReceiveValue(null)
        cameraFile?.delete()
        cameraFile = null
        cameraUri = null
    }

    private fun syncWebChrome() {
        val view = web ?: return
        if (!UrlPolicy.official(view.url.orEmpty())) return
        val generation = navigationGeneration
        val urlAtStart = view.url
        val script = "JSON.stringify({lang:document.documentElement.lang,theme:document.documentElement.getAttribute('data-theme')||'',dark:document.documentElement.classList.contains('dark'),chat:!!document.querySelector('milenix-ai')?.shadowRoot?.querySelector('dialog[open]')})"
        view.evaluateJavascript(script) {
            if (destroyed || web !== view || generation != navigationGeneration || view.url != urlAtStart || loadFailed) return@evaluateJavascript
            try {
                val json = JSONObject(JSONTokener(it).nextValue() as String)
                val siteLanguage = json.optString("lang").substringBefore('-')
                if (siteLanguage in listOf("fr", "nl", "ar")) lang = siteLanguage
                chatDisplayed = json.optBoolean("chat")
                val displayedBottom = when {
                    chatDisplayed -> 2
                    DossierDestination.matches(view.url) -> 3
                    Uri.parse(view.url).path == "/contact" -> 1
                    UrlPolicy.home(view.url.orEmpty()) -> 0
                    else -> -1
                }

                val siteDark = when (val theme = json.optString("theme")) {
                    "dark" -> true
                    "light" -> false
                    else -> json.optBoolean("dark") || dark
                }
                DialogAppearance.update(siteDark)
                prefs.edit().putBoolean("siteDark", siteDark).apply()

                chrome(siteDark)
                bottomNavigation?.update(lang, siteDark, displayedBottom)
            } catch (_: Throwable) {}
        }
    }

    private fun route(url:String,gesture:Boolean):Boolean{
        if(UrlPolicy.official(url))return false
        if(UrlPolicy.external(url)){
            if (UrlPolicy.https(url) || gesture) {
                safeStart(
                    Intent(if (url.startsWith("tel:")) Intent.ACTION_DIAL else Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE),
                )
            }
        }else if(gesture)message(words.unavailable)
        return true
    }

    private fun hasUsableNetwork(): Boolean = runCatching {
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false
    }.getOrDefault(false)

    private fun finishLoading() {
        loading = false
        progress.visibility = View.GONE
        handler.removeCallbacks(stopRefresh)
        refreshIndicator?.visibility = View.GONE
    }

    private fun retryPage(force: Boolean = false) {
        val problem = failure ?: return
        if (destroyed || (loading && !force)) return
        val url = problem.url.takeIf { UrlPolicy.official(it) } ?: UrlPolicy.HOME
        val w = web
        if (problem.kind == FailureKind.OFFLINE && !hasUsableNetwork()) return
        loading = true
        requestedMethod = problem.method
        when {
            w == null -> showSite(null, url)
            w.url == url -> w.reload()
            problem.method == "GET" -> w.loadUrl(url)
            else -> w.reload()
        }
    }

    fun safeStart(intent: Intent) { try { startActivity(intent) } catch (_: Exception) { message(words.unavailable) } }
    fun message(value: String) { if (!destroyed) Toast.makeText(this, value, Toast.LENGTH_LONG).show() }
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (web == null && !prefs.getBoolean("introduced", false)) showIntroduction() else { chrome(); syncWebChrome() } }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("pendingOpenUrl", pendingOpenUrl); outState.putString("language", lang); outState.putInt("onboardingPage",page); web?.let{val state=Bundle();it.saveState(state);outState.putBundle("webState",state)} }
    private fun hideCustom() {
        customView?.let { root.removeView(it) }
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
        web?.visibility = View.VISIBLE
    }
    private val files = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = chooserCallback
        chooserCallback = null
        val capture = cameraUri
        val uris = mutableListOf<Uri>()
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            val clip = intent?.clipData
            if (clip != null) for (index in 0 until minOf(clip.itemCount, 20)) uris += clip.getItemAt(index).uri
            else intent?.data?.let { uris += it }
                ?: capture?.takeIf { (cameraFile?.length() ?: 0L) > 0L }?.let { uris += it }
        }
        // Only readable content URIs are returned; own provider URIs only when they are the fresh capture.
        val returned = uris.distinct().filter {
            it.scheme == ContentResolver.SCHEME_CONTENT &&
                (it.authority != "${packageName}.files" || it == capture) &&
                runCatching { contentResolver.openAssetFileDescriptor(it, "r")?.use { true } ?: false }.getOrDefault(false)
        }.toTypedArray()
        callback?.onReceiveValue(returned.takeIf(Array<Uri>::isNotEmpty))
        if (returned.none { it == capture }) cameraFile?.delete()
        cameraUri = null
        cameraFile = null
    }
    private fun flushCookies() {
        val manager = cookies ?: return
        if (!io.isShutdown) io.execute { try { manager.flush() } catch (_: Throwable) {} }
    }

    override fun onPause() { logoIntroduction?.pause(); handler.removeCallbacks(syncChrome); web?.onPause(); flushCookies(); super.onPause() }
    override fun onStop() { scriptDialog?.cancel(); scriptDialog = null; permissions.cancelPending(); super.onStop() }
    override fun onResume() { super.onResume(); logoIntroduction?.resume(); web?.onResume(); handler.removeCallbacks(syncChrome); if (web != null) handler.post(syncChrome) }
    override fun onDestroy() {
        destroyed = true
        scriptDialog?.cancel()
        scriptDialog = null
        permissions.cancelPending()
        io.shutdown()
        if (networkRegistered) { try { connectivity.unregisterNetworkCallback(networkCallback) } catch (_: Throwable) {} }
        handler.removeCallbacksAndMessages(null)
        photoChoice?.dismiss()
        photoChoice = null
        chooserCallback?.onReceiveValue(null)
        chooserCallback = null
        documents.close()
        hideCustom()
        web?.let {
            refreshLayout?.removeView(it)
            it.stopLoading()
            it.destroy()
        }
        web = null
        super.onDestroy()
    }
}
