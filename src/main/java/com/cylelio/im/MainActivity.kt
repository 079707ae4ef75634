/*
 * Hosts the whole UI as one WebView page served from the app's own asset origin, and gives that
 * page native features through a JavaScript interface object. onCreate builds the network services
 * first, then the asset and media handlers, then the WebView, because the WebView client, the
 * bridge and the chat event callback all reach those services through the activity. Bridge calls
 * that return data take a requestId and finish later, either on the main thread or in netScope.
 * The result goes back through resolve, which calls window.__msResolve with that id, while
 * unprompted events go through emitEvent to window.__msEvent. Picker, camera and recorder results
 * come back through one-shot callback fields, and each field is cleared before its callback runs.
 */
package com.cylelio.im

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader
import com.cylelio.im.audio.WavRecorder
import com.cylelio.im.chat.ChatService
import com.cylelio.im.data.ImStore
import com.cylelio.im.net.ApiClient
import com.cylelio.im.net.AuthService
import com.cylelio.im.net.FinanceApi
import com.cylelio.im.net.H5PathHandler
import com.cylelio.im.net.H5Updater
import com.cylelio.im.net.MediaCache
import com.cylelio.im.net.NewsApi
import com.cylelio.im.net.RealnameApi
import com.cylelio.im.net.RedPacketApi
import com.cylelio.im.net.RtcApi
import com.cylelio.im.net.Session
import com.cylelio.im.permission.Capability
import com.cylelio.im.permission.PermissionCoordinator
import com.cylelio.im.permission.PermissionStatus
import com.cylelio.im.service.AppEvents
import com.cylelio.im.service.BadgeHelper
import com.cylelio.im.service.ImConnectionService
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 主 Activity。
 *
 *  - 用 AndroidX WebKit 的 [WebViewAssetLoader] 把 H5 资源映射为同源
 *    appassets.androidplatform.net/assets/h5/。
 *  - 注入 [NativeBridge]（@JavascriptInterface），承载原生能力 JS Bridge。
 *  - 原生能力由 [PermissionCoordinator.ensure] 按需拉起系统权限弹窗，
 *    结果经 resolve 异步回传。
 *  - 统一处理 WebView 内的麦克风/摄像头（WebRTC）权限请求。
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate. resolve, emitEvent and injectSafeAreaVars use it without a check, so
     * they depend on onCreate having run; applyH5UpdateIfNewer checks isInitialized first.
     */
    private lateinit var webView: WebView
    /**
     * Created first in onCreate, before anything can ask for a capability. Bridge permission
     * calls, camera and recording flows, and WebRTC requests all open their system dialogs through
     * it.
     */
    internal lateinit var permissions: PermissionCoordinator
    /**
     * Coroutines start on the main dispatcher. The SupervisorJob stops one failed child from
     * cancelling its siblings, and onDestroy cancels the whole scope, so bridge work still running
     * then is dropped.
     */
    internal val netScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // --- 网络层 ---
    internal lateinit var session: Session
    /**
     * The same client instance is handed to every service built in onCreate, and AuthService and
     * ChatService also receive the shared session.
     */
    private lateinit var api: ApiClient
    internal lateinit var auth: AuthService
    internal lateinit var chat: ChatService
    internal lateinit var rtc: RtcApi
    internal lateinit var realname: RealnameApi
    internal lateinit var finance: FinanceApi
    internal lateinit var redPacket: RedPacketApi
    internal lateinit var news: NewsApi

    // 图片选择：单选，结果经回调交给 JS
    private var pickCallback: ((List<Uri>) -> Unit)? = null
    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. pickPhoto launches it for images only.
     */
    private val pickMedia = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val callback = pickCallback
        pickCallback = null
        // A cancelled picker yields a null uri, which the handler passes on as an empty list
        // instead of null.
        callback?.invoke(if (uri != null) listOf(uri) else emptyList())
    }

    // 相机拍照：拍完后回调
    internal var captureCallback: ((Boolean) -> Unit)? = null
    /**
     * The TakePicture contract writes the image to a uri given at launch and reports only whether
     * it saved a picture, so the callback receives just that Boolean.
     */
    internal val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val callback = captureCallback
        captureCallback = null
        callback?.invoke(ok)
    }

    // 录制视频：拍完后回调
    internal var videoCaptureCallback: ((Boolean) -> Unit)? = null
    /**
     * CaptureVideo works the same way: the caller supplies the target uri to launch, and the
     * result is success as a Boolean.
     */
    internal val captureVideo = registerForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { ok ->
        val callback = videoCaptureCallback
        videoCaptureCallback = null
        callback?.invoke(ok)
    }

    // 从相册选一段视频：结果经回调交给 JS
    private var pickVideoCallback: ((Uri?) -> Unit)? = null
    private val pickVideoMedia = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val callback = pickVideoCallback
        pickVideoCallback = null
        callback?.invoke(uri)
    }

    // 录音会话（开始→结束）
    internal var wavRecorder: WavRecorder? = null
    internal var audioFile: File? = null
    /**
     * Wall-clock milliseconds, which stopRecord subtracts from the current time to get the
     * duration in whole seconds.
     */
    internal var audioStartAt: Long = 0L

    // 本机 H5 更新
    private lateinit var h5Updater: H5Updater
    /**
     * Version of the H5 bundle the WebView last loaded, compared with h5Updater.effectiveVersion()
     * to decide on a reload. It stays 0 until onCreate records the version just before the first
     * load.
     */
    private var webViewH5Version = 0

    /**
     * The steps run in a fixed order. Services come first because the WebView client, the bridge
     * and the chat callback use them. The loader and both clients are attached before loadUrl, so
     * the very first request is already intercepted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissions = PermissionCoordinator(this)

        // 构建网络层
        session = Session.get(this)
        api = ApiClient(session)
        auth = AuthService(api, session)
        val store = ImStore.get(this)
        // ChatService reports IM events through this lambda, which forwards each type and payload
        // to emitEvent, so they reach the page as window.__msEvent calls.
        chat = ChatService(api, session, store) { type, payload -> emitEvent(type, payload) }
        rtc = RtcApi(api)
        realname = RealnameApi(api)
        finance = FinanceApi(api)
        redPacket = RedPacketApi(api)
        news = NewsApi(api)

        // Built with the application context, so the updater holds no reference to this activity.
        h5Updater = H5Updater(applicationContext)

        // 同源映射：/assets/ 交给 H5PathHandler（当前生效的 H5 目录 + APK assets）
        val assetsHandler = WebViewAssetLoader.AssetsPathHandler(this)
        // The handler gets a lambda instead of a fixed directory, so h5Updater.activeDir() can be
        // read again when requests arrive, not just once when the loader is built.
        val h5Handler = H5PathHandler(
            assetsHandler,
            { h5Updater.activeDir() },
        )
        // No domain is set on the builder, so the loader uses its default
        // appassets.androidplatform.net host over https. That is why the page URL and the
        // navigation check below both use that host. Only paths under /assets/ are mapped.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", h5Handler)
            .build()

        // 聊天媒体缓存
        val mediaCache = MediaCache(applicationContext)

        webView = WebView(this).apply {
            // JavaScript must be on for addJavascriptInterface and evaluateJavascript to do
            // anything. DOM storage enables localStorage and sessionStorage for the page.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // 关闭文件/内容访问，只走同源映射
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // 媒体播放无需用户手势
            settings.mediaPlaybackRequiresUserGesture = false
            webViewClient = object : WebViewClient() {
                // Called on a WebView background thread for each request. mediaCache gets the
                // first chance, and the asset loader is tried only when it returns null. The
                // loader returns null for URLs outside its host and /assets/ prefix, and the
                // WebView then loads those over the network.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? =
                    mediaCache.intercept(request) ?: assetLoader.shouldInterceptRequest(request.url)

                // Only the app's own pages load in the WebView, which carries the bridge. A link
                // to any other site opens in the system browser.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning false lets the WebView load the URL itself. Subframe navigations
                    // and anything on the asset host take this path, while a main-frame navigation
                    // to any other host is handed to the browser and returns true.
                    if (!request.isForMainFrame || request.url.host == "appassets.androidplatform.net") return false
                    // A new NativeBridge is created only to reuse openExternalUrl, which starts
                    // the view Intent on the UI thread and ignores failures.
                    NativeBridge().openExternalUrl(request.url.toString())
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                // getUserMedia requests from the page arrive here. handleWebRtcPermission runs on
                // the UI thread, where it may show system permission dialogs one after another.
                override fun onPermissionRequest(request: PermissionRequest) {
                    runOnUiThread { handleWebRtcPermission(request) }
                }
            }
            // JS Bridge：namespace = MinshengNative
            addJavascriptInterface(NativeBridge(), "MinshengNative")
        }
        setContentView(webView)

        // 边到边布局 + 深色状态栏图标
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With decor fitting turned off, the page draws behind the status and navigation bars, so
        // the insets listener below has to tell it how much space to leave. The light-status-bar
        // flag makes the status icons dark.
        WindowInsetsControllerCompat(window, webView).isAppearanceLightStatusBars = true

        // 输入法/安全区变化 → 注入 CSS 变量（键盘顶边 = max(ime, 导航栏)）
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Insets arrive in physical pixels, and dividing by density turns them into CSS
            // pixels. For example, a 126 px status bar at density 3.0 becomes 42 and is written as
            // --safe-top: 42px.
            val d = resources.displayMetrics.density
            safeTopPx = (bars.top / d).toInt()
            safeBottomPx = (bars.bottom / d).toInt()
            // Takes the larger of the keyboard and the navigation bar. With the keyboard hidden
            // (ime bottom 0) and a 48 px bar at density 2.0 the value is 24; with a 900 px
            // keyboard it is 450.
            safeImePx = (maxOf(ime.bottom, bars.bottom) / d).toInt()
            injectSafeAreaVars()
            // The listener returns the insets exactly as received and does not consume them.
            insets
        }

        // 加载 H5；后台检查更新，回前台时应用
        webViewH5Version = h5Updater.effectiveVersion()
        webView.loadUrl("https://appassets.androidplatform.net/assets/h5/index.html")
        // Finishing this check does not touch the open page. A newer bundle is applied by
        // applyH5UpdateIfNewer in onStart.
        h5Updater.checkInBackground()

        // 返回键：先交给 JS 处理
        onBackPressedDispatcher.addCallback(this) {
            // The script yields the JSON literal true only when the page defines __msBack and it
            // returns exactly true, and evaluateJavascript passes that back as the string "true".
            // Anything else, including undefined or a script error, moves the task to the
            // background instead of finishing the activity, so the WebView and its page state are
            // kept.
            webView.evaluateJavascript(
                "(window.__msBack && window.__msBack())===true"
            ) { result ->
                if (result != "true") moveTaskToBack(true)  // JS 未处理 → 退到后台
            }
        }

        // 后台服务事件转发到 H5
        AppEvents.setUiSink { type, payload -> emitEvent(type, payload) }
        // Only an existing session starts the connection service at launch; authLogout stops it
        // again.
        if (session.isLoggedIn()) {
            ImConnectionService.start(this)
            // 已登录：申请保活所需权限（通知/电池）
            ensureKeepAlivePermissions()
        }
    }

    /**
     * The foreground flag and UI sink are set on every start. onStop clears the flag and onDestroy
     * clears the sink.
     */
    override fun onStart() {
        super.onStart()
        AppEvents.setForeground(true)
        AppEvents.setUiSink { type, payload -> emitEvent(type, payload) }
        if (session.isLoggedIn()) ImConnectionService.consumeCall(this)
        // 回前台：若有更新的 H5 版本生效则重载
        if (::h5Updater.isInitialized) {
            // The update is applied before a new background check starts, so a bundle fetched by
            // this check is used at a later start.
            applyH5UpdateIfNewer()
            h5Updater.checkInBackground()
        }
    }

    /** 生效版本比当前页面新 → WebView 重载。 */
    private fun applyH5UpdateIfNewer() {
        // Returns without doing anything if the WebView was never created.
        if (!::webView.isInitialized) return
        val eff = h5Updater.effectiveVersion()
        // Only a strictly higher version reloads. With the page on 3, an effective version of 4
        // reloads and records 4, while 3, or a drop to 2, does nothing.
        if (eff > webViewH5Version) {
            webViewH5Version = eff
            // reload requests the same index.html again, and that request goes through h5Handler
            // and its activeDir lookup.
            webView.reload()
        }
    }

    override fun onStop() {
        super.onStop()
        AppEvents.setForeground(false)
    }

    override fun onDestroy() {
        // Clearing the sink first stops AppEvents from calling emitEvent on this activity once it
        // is being destroyed.
        AppEvents.setUiSink(null)
        // A recording still running is stopped and its file dropped, so the microphone is freed.
        wavRecorder?.stop()
        audioFile?.delete()
        // Cancelling the scope stops pending bridge coroutines, so their later resolve calls for
        // this page do not run.
        netScope.cancel()
        super.onDestroy()
    }

    /** 把一切原生异步结果回灌 JS：window.__msResolve(requestId, payload) */
    internal fun resolve(requestId: String, payloadJson: String) {
        // Can be called from any thread, because the script runs through runOnUiThread.
        // JSONObject.quote escapes the id into a JS string literal, but payloadJson is inserted as
        // raw source and must already be valid JSON. For example, id abc with {"ok":true} runs
        // window.__msResolve && window.__msResolve("abc", {"ok":true}). The && skips the call
        // while the page has not defined the function.
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__msResolve && window.__msResolve(" + JSONObject.quote(requestId) + ", $payloadJson)",
                null,
            )
        }
    }

    /**
     * The enum name is written as a JSON string and granted as a JSON boolean, for example
     * {"status":"EFFECTIVE","granted":true}.
     */
    internal fun statusJson(status: PermissionStatus): String =
        """{"status":"${status.name}","granted":${status.granted}}"""

    /**
     * A random UUID, so separate calls practically never share an id. The finance uploads below
     * give one to each upload call.
     */
    internal fun nextRequestId(): String = UUID.randomUUID().toString()

    /** content:// → cacheDir 临时文件（相机/相册拿到的 uri 上传前落盘）。 */
    internal fun copyUriToTemp(uri: Uri, ext: String): File {
        // The temp file lives in cacheDir and is the caller's to delete; every caller here deletes
        // it in a finally. A failed copy deletes it here before rethrowing.
        val out = File.createTempFile("up_", ".$ext", cacheDir)
        // openInputStream returns null when the provider cannot open the uri. The elvis turns that
        // into an exception, so the caller gets an exception instead of an empty file, and the
        // catch deletes the file on that path as on any other.
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            } ?: throw IllegalStateException("读取文件失败")
        } catch (e: Exception) {
            out.delete()
            throw e
        }
        return out
    }

    /** WebRTC 权限：逐项系统授权，全部通过才放行 WebView。 */
    private fun handleWebRtcPermission(request: PermissionRequest) {
        // Only audio and video capture map to capabilities, and other resource types are dropped
        // here. A request for audio plus some other resource is therefore granted audio alone if
        // the microphone is allowed.
        val needed = (request.resources?.toList() ?: emptyList())
            .mapNotNull { item ->
                when (item) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> item to Capability.MICROPHONE
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> item to Capability.CAMERA
                    else -> null
                }
            }.toMap()
        if (needed.isEmpty()) { request.deny(); return }

        val resources = needed.keys.toList()
        val caps = needed.values.toList()
        // Asks for one capability at a time and starts the next only from the previous callback,
        // so the dialogs come one after another. The first refusal denies the whole request: for
        // audio and video, an allowed microphone followed by a refused camera denies both. The
        // original resource strings are granted only after every step passes.
        fun step(i: Int) {
            if (i >= caps.size) {
                request.grant(resources.toTypedArray())
                return
            }
            permissions.ensure(caps[i]) { s ->
                if (s.granted) step(i + 1) else request.deny()
            }
        }
        step(0)
    }

    /** 已登录时申请保活相关权限：通知 + 电池优化白名单。 */
    internal fun ensureKeepAlivePermissions() {
        // 通知（保活必要）
        permissions.ensure(Capability.NOTIFICATIONS) { }
        // 电池优化白名单：标准 Intent
        requestIgnoreBatteryOptimizations()
    }

    /**
     * The lint suppression covers the direct use of ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
     * which shows the system exemption dialog for this one package.
     */
    @android.annotation.SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimizations() {
        try {
            // Returns early when the app is already exempt, so the dialog is not shown at every
            // launch.
            val pm = getSystemService(PowerManager::class.java) ?: return
            if (pm.isIgnoringBatteryOptimizations(packageName)) return
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                )
            )
        } catch (e: Exception) {
            // 设备不支持 → 忽略
        }
    }

    // ===== 安全区向 H5 注入 =====

    private var safeTopPx = 0
    /**
     * All three values are CSS pixels kept between inset callbacks, and injectSafeAreaVars writes
     * the latest set.
     */
    private var safeBottomPx = 0
    /** 键盘顶边的底部占用：弹出时 = 键盘高，平时 = 导航条高。 */
    private var safeImePx = 0

    /**
     * Sets the values as custom properties on the root element. For example, top 24, bottom 16 and
     * ime 16 give --safe-top:24px, --safe-bottom:16px and --safe-ime:16px. They live only in the
     * current document, so a reload starts without them until the next insets callback writes them
     * again.
     */
    private fun injectSafeAreaVars() {
        runOnUiThread {
            webView.evaluateJavascript(
                """(function(){var s=document.documentElement.style;s.setProperty('--safe-top','${safeTopPx}px');s.setProperty('--safe-bottom','${safeBottomPx}px');s.setProperty('--safe-ime','${safeImePx}px');})()""",
                null
            )
        }
    }

    /** IM 事件推送入 H5：__msEvent(type, payload)。 */
    private fun emitEvent(type: String, payloadJson: String) {
        // Follows the same pattern as resolve. The type is quoted into a string literal, the
        // payload is pasted in as JSON source, and the call is skipped while window.__msEvent is
        // undefined.
        runOnUiThread {
            webView.evaluateJavascript(
                "window.__msEvent && window.__msEvent(" + JSONObject.quote(type) + ", $payloadJson)",
                null,
            )
        }
    }

    // ===== JS Bridge（@JavascriptInterface） =====

    inner class NativeBridge {
        @JavascriptInterface
        fun bridgeVersion(): String = "v1-skeleton"

        /**
         * Returned directly instead of through resolve. appVersion is a fixed string here and is
         * not read from the package.
         */
        @JavascriptInterface
        fun deviceInfo(): String =
            """{"brand":"${Build.BRAND}","model":"${Build.MODEL}","sdkInt":${Build.VERSION.SDK_INT},"appVersion":"1.0.0"}"""

        /**
         * An unknown capability key resolves as UNAVAILABLE instead of failing, so every query
         * gets an answer.
         */
        @JavascriptInterface
        fun permissionQuery(requestId: String, capKey: String) {
            runOnUiThread {
                val status = Capability.from(capKey)?.let { permissions.query(it) }
                    ?: PermissionStatus.UNAVAILABLE
                resolve(requestId, statusJson(status))
            }
        }

        @JavascriptInterface
        fun permissionEnsure(requestId: String, capKey: String) {
            // The same fallback as permissionQuery applies, and a known capability resolves only
            // once the coordinator reports a status.
            runOnUiThread {
                val cap = Capability.from(capKey)
                if (cap == null) {
                    resolve(requestId, statusJson(PermissionStatus.UNAVAILABLE))
                    return@runOnUiThread
                }
                permissions.ensure(cap) { status ->
                    resolve(requestId, statusJson(status))
                }
            }
        }

        @JavascriptInterface
        fun openAppSettings() {
            runOnUiThread { permissions.openSettings() }
        }

        // ===== 鉴权 =====

        @JavascriptInterface
        fun authState(requestId: String) {
            // Hands the work to a coroutine and returns at once, so the JavaScript call does not
            // wait. The requestId goes along so the later answer can be matched.
            netScope.launch { this@MainActivity.authState(requestId) }
        }

        @JavascriptInterface
        fun authLogin(requestId: String, userName: String, password: String) {
            // The extension takes userName and password before requestId, which is the reverse of
            // the bridge method's order.
            netScope.launch { this@MainActivity.authLogin(userName, password, requestId) }
        }

        @JavascriptInterface
        fun authRegister(
            requestId: String,
            userName: String,
            nickName: String,
            password: String,
            inviteCode: String,
        ) {
            netScope.launch { this@MainActivity.authRegister(requestId, userName, nickName, password, inviteCode) }
        }

        @JavascriptInterface
        fun authLogout(requestId: String) {
            // 先停服务，再清会话
            ImConnectionService.stop(this@MainActivity)
            auth.logout()
            // Unlike the calls around it, this runs directly on the JavaScript thread and resolves
            // ok true at once, without waiting on any network result.
            resolve(requestId, """{"ok":true}""")
        }

        @JavascriptInterface
        fun systemConfig(requestId: String) {
            netScope.launch { SystemConfigTask(this@MainActivity, requestId)() }
        }

        // ===== 会话 =====

        @JavascriptInterface
        fun chatList(requestId: String) {
            netScope.launch { com.cylelio.im.chatList(this@MainActivity, requestId) }
        }

        @JavascriptInterface
        fun contacts(requestId: String) {
            netScope.launch { ContactsListRequest(this@MainActivity, requestId)() }
        }

        // ===== 群管理 =====

        internal fun parseIds(csv: String): List<Long> =
            csv.split(",").mapNotNull { it.trim().toLongOrNull() }

        /**
         * From here most calls use launchJson, passing the requestId, a failure text and a block
         * that produces the payload.
         */
        @JavascriptInterface
        fun groupCreate(requestId: String, name: String) = launchJson(requestId, "建群失败") {
            this@MainActivity.groupCreate(name)
        }

        @JavascriptInterface
        fun groupInfo(requestId: String, groupId: String) = launchJson(requestId, "加载失败") {
            this@MainActivity.groupInfo(groupId)
        }

        @JavascriptInterface
        fun groupMembers(requestId: String, groupId: String) = launchJson(requestId, "加载失败") {
            this@MainActivity.groupMembers(groupId)
        }

        @JavascriptInterface
        fun groupInvite(requestId: String, groupId: String, friendIds: String) = launchJson(
            requestId,
            "邀请失败"
        ) {
            this@MainActivity.groupInvite(this, groupId, friendIds)
        }

        @JavascriptInterface
        fun groupRemove(requestId: String, groupId: String, userIds: String) = launchJson(
            requestId,
            "移除失败"
        ) {
            this@MainActivity.groupRemove(groupId, this, userIds)
        }

        @JavascriptInterface
        fun groupQuit(requestId: String, groupId: String) = launchJson(requestId, "退群失败") {
            this@MainActivity.groupQuit(groupId)
        }

        @JavascriptInterface
        fun groupDissolve(requestId: String, groupId: String) = launchJson(requestId, "解散失败") {
            this@MainActivity.groupDissolve(groupId)
        }

        @JavascriptInterface
        fun groupModify(requestId: String, groupId: String, name: String) = launchJson(
            requestId,
            "修改失败"
        ) {
            this@MainActivity.groupModify(groupId, name)
        }

        @JavascriptInterface
        fun groupModifyProfile(requestId: String, groupId: String, patchJson: String) =
            launchJson(requestId, "修改失败") {
                this@MainActivity.groupModifyProfile(groupId, patchJson)
            }

        @JavascriptInterface
        fun groupDnd(requestId: String, groupId: String, dnd: Boolean) = launchJson(
            requestId,
            "设置失败"
        ) {
            this@MainActivity.groupDnd(groupId, dnd)
        }

        @JavascriptInterface
        fun groupDeleteChat(requestId: String, groupId: String) = launchJson(
            requestId,
            "清空失败"
        ) {
            this@MainActivity.groupDeleteChat(groupId)
        }

        @JavascriptInterface
        fun groupReadedUsers(requestId: String, groupId: String, messageId: String) =
            launchJson(requestId, "加载失败") {
                this@MainActivity.groupReadedUsers(groupId, messageId)
            }

        // ===== 单聊 / 资料 =====

        @JavascriptInterface
        fun userSearch(requestId: String, keyword: String) = launchJson(requestId, "搜索失败") {
            """{"ok":true,"data":${chat.searchUserJson(keyword)}}"""
        }

        /**
         * userId is converted with toLong inside the block, so a non-numeric id throws inside
         * launchJson's work and not before the call.
         */
        @JavascriptInterface
        fun userFind(requestId: String, userId: String) = launchJson(requestId, "查询失败") {
            """{"ok":true,"data":${chat.userFindJson(userId.toLong())}}"""
        }

        @JavascriptInterface
        fun friendFind(requestId: String, friendId: String) = launchJson(requestId, "加载失败") {
            com.cylelio.im.friendFind(this@MainActivity, friendId)
        }

        @JavascriptInterface
        fun friendSetRemark(requestId: String, friendId: String, remarkName: String) =
            launchJson(requestId, "保存失败") {
                this@MainActivity.friendSetRemark(friendId, remarkName)
            }

        @JavascriptInterface
        fun friendSetDnd(requestId: String, friendId: String, dnd: Boolean) = launchJson(
            requestId,
            "设置失败"
        ) {
            this@MainActivity.friendSetDnd(friendId, dnd)
        }

        @JavascriptInterface
        fun friendDelete(requestId: String, friendId: String) = launchJson(requestId, "删除失败") {
            com.cylelio.im.friendDelete(this@MainActivity, friendId)
        }

        @JavascriptInterface
        fun friendClearChat(requestId: String, friendId: String) = launchJson(
            requestId,
            "清空失败"
        ) {
            com.cylelio.im.friendClearChat(this@MainActivity, friendId)
        }

        @JavascriptInterface
        fun friendRequestSend(requestId: String, targetUserName: String) = launchJson(
            requestId,
            "申请失败"
        ) {
            com.cylelio.im.friendRequestSend(this@MainActivity, targetUserName)
        }

        @JavascriptInterface
        fun friendRequestList(requestId: String, box: String, status: String) = launchJson(
            requestId,
            "加载失败"
        ) {
            com.cylelio.im.friendRequestList(this@MainActivity, box, status)
        }

        @JavascriptInterface
        fun friendRequestAccept(requestId: String, id: String) = launchJson(requestId, "操作失败") {
            com.cylelio.im.friendRequestAccept(this@MainActivity, id)
        }

        @JavascriptInterface
        fun friendRequestReject(requestId: String, id: String) = launchJson(requestId, "操作失败") {
            com.cylelio.im.friendRequestReject(this@MainActivity, id)
        }

        @JavascriptInterface
        fun profileUpdate(requestId: String, nickName: String, signature: String, sex: Int) =
            launchJson(requestId, "保存失败") {
                this@MainActivity.profileUpdate(nickName, signature, sex)
            }

        /** 换头像：拿到相册 uri 后上传 → 取得 fileId → 更新资料。 */
        @JavascriptInterface
        fun avatarChange(requestId: String, uri: String) {
            netScope.launch { this@MainActivity.avatarChange(uri, requestId) }
        }

        // ===== 消息分页 / 已读 =====

        /** convKey 为 chatList 给出的值："PRIVATE:uid" 单聊 / "GROUP:gid" 群聊。 */
        @JavascriptInterface
        fun messagePage(requestId: String, convKey: String, limit: Int, offset: Int) {
            netScope.launch { this@MainActivity.messagePage(requestId, convKey, limit, offset) }
        }

        @JavascriptInterface
        fun markRead(requestId: String, targetType: Int, targetId: String, messageId: String) {
            launchJson(requestId, "上报失败") {
                this@MainActivity.markRead(targetType, targetId, messageId)
            }
        }

        // ===== 发消息 =====

        @JavascriptInterface
        fun messageSend(
            requestId: String, targetType: Int, targetId: String,
            content: String, atUserIds: String, receipt: Boolean,
        ) {
            // atUserIds arrives as one comma-separated string. Blank and non-numeric parts are
            // dropped, so "12, x,,34" gives [12, 34] and an empty string gives an empty list.
            val atIds = atUserIds.split(',').mapNotNull { it.trim().toLongOrNull() }
            netScope.launch {
                sendMessage(this@MainActivity, requestId, targetType, targetId, content, atIds, receipt)
            }
        }

        /**
         * 视频选段：系统 Photo Picker 仅视频；结果以 path(content:// 串) + mime 回 H5。
         */
        @JavascriptInterface
        fun pickVideo(requestId: String) {
            // The callback is stored before launch so that the launcher's result handler finds it.
            // Each call replaces whatever handler was stored before.
            runOnUiThread {
                pickVideoCallback = { uri ->
                    if (uri == null) {
                        resolve(requestId, """{"ok":false,"message":"已取消"}""")
                    } else {
                        val mime = contentResolver.getType(uri) ?: "video/mp4"
                        resolve(
                            requestId,
                            """{"ok":true,"path":${JSONObject.quote(uri.toString())},"mime":"$mime"}""",
                        )
                    }
                }
                pickVideoMedia.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                )
            }
        }

        /** 发送图片：选图 → 上传（取 fileId）→ 作 img 发送。 */
        @JavascriptInterface
        fun messageSendImage(requestId: String, targetType: Int, targetId: String, uri: String) {
            netScope.launch { sendImageMessage(this@MainActivity, requestId, targetType, targetId, uri) }
        }

        // ===== 相机 =====

        /** 拍照：系统相机拍摄 → 上传 → 作图片发送。 */
        @JavascriptInterface
        fun cameraCapturePhoto(requestId: String, targetType: Int, targetId: String) {
            // The camera permission is settled first. CameraPhotoPermissionCallback receives the
            // status and carries the requestId and target with it.
            runOnUiThread {
                permissions.ensure(
                    Capability.CAMERA,
                    CameraPhotoPermissionCallback(this@MainActivity, requestId, targetType, targetId),
                )
            }
        }

        /** 录像：系统相机录制 → 上传 → 作视频发送。 */
        @JavascriptInterface
        fun cameraCaptureVideo(requestId: String, targetType: Int, targetId: String) {
            // Same flow as cameraCapturePhoto, handing the permission result to the video
            // callback.
            runOnUiThread {
                permissions.ensure(
                    Capability.CAMERA,
                    CameraVideoPermissionCallback(this@MainActivity, requestId, targetType, targetId),
                )
            }
        }

        // ===== 录音（原生录 WAV → 上传 → 发送语音） =====

        @JavascriptInterface
        fun startRecord(requestId: String) {
            runOnUiThread {
                // Recording waits for the microphone permission. The callback receives the status
                // along with the activity and requestId.
                permissions.ensure(Capability.MICROPHONE, StartRecordCallback(this@MainActivity, requestId))
            }
        }

        @JavascriptInterface
        fun stopRecord(requestId: String, targetType: Int, targetId: String, send: Boolean) {
            runOnUiThread {
                // All three session fields are read, and the recorder and file are cleared before
                // any checks. A repeated stopRecord then finds no session and gets the
                // not-recording answer.
                val rec = wavRecorder
                val file = audioFile
                val startAt = audioStartAt
                wavRecorder = null
                audioFile = null
                if (rec == null || file == null) {
                    resolve(requestId, """{"ok":false,"message":"未在录音"}""")
                    return@runOnUiThread
                }
                val ok = rec.stop()
                // Duration is whole seconds, truncated. A 1999 ms recording gives 1, and a 900 ms
                // one gives 0 and is discarded by the check below.
                val duration = ((System.currentTimeMillis() - startAt) / 1000).toInt()
                // A cancel request, a failed stop and a recording under one second all delete the
                // file. Each is reported as ok true with canceled true, not as an error.
                if (!send || !ok || duration < 1) {
                    file.delete()
                    resolve(requestId, """{"ok":true,"canceled":true}""")
                    return@runOnUiThread
                }
                // The file and the computed duration are handed to StopRecordTask in a coroutine,
                // after the session fields have been cleared.
                netScope.launch {
                    StopRecordTask(this@MainActivity, requestId, targetType, targetId, file, duration)()
                }
            }
        }

        /** 发送视频：视频文件 → 上传 → 发 video 消息。 */
        @JavascriptInterface
        fun messageSendVideo(
            requestId: String,
            targetType: Int,
            targetId: String,
            uri: String,
        ) {
            netScope.launch { this@MainActivity.sendVideoMessage(uri, requestId, targetType, targetId) }
        }

        // ===== 语音/视频通话信令 =====

        @JavascriptInterface
        fun rtcIceServers(requestId: String) = launchJson(requestId, "获取ICE失败") {
            this@MainActivity.rtcIceServers()
        }

        @JavascriptInterface
        fun rtcCall(requestId: String, uid: String, mode: String, offerJson: String) =
            launchJson(requestId, "呼叫失败") { this@MainActivity.rtcCall(uid, mode, offerJson) }

        @JavascriptInterface
        fun rtcAccept(requestId: String, uid: String, answerJson: String) =
            launchJson(requestId, "接听失败") { this@MainActivity.rtcAccept(uid, answerJson) }

        @JavascriptInterface
        fun rtcCandidate(requestId: String, uid: String, candidateJson: String) =
            launchJson(requestId, "候选发送失败") { this@MainActivity.rtcCandidate(uid, candidateJson) }

        @JavascriptInterface
        fun rtcReject(requestId: String, uid: String) = launchJson(requestId, "拒接失败") {
            this@MainActivity.rtcReject(uid)
        }

        @JavascriptInterface
        fun rtcCancel(requestId: String, uid: String) = launchJson(requestId, "取消失败") {
            this@MainActivity.rtcCancel(uid)
        }

        @JavascriptInterface
        fun rtcHangup(requestId: String, uid: String) = launchJson(requestId, "挂断失败") {
            this@MainActivity.rtcHangup(uid)
        }

        @JavascriptInterface
        fun rtcHeartbeat(requestId: String, uid: String) = launchJson(requestId, "心跳失败") {
            this@MainActivity.rtcHeartbeat(uid)
        }

        @JavascriptInterface
        fun rtcFailed(requestId: String, uid: String, reason: String) =
            launchJson(requestId, "上报失败") { this@MainActivity.rtcFailed(uid, reason) }

        /** 上报呼叫阶段（stage/detail）。 */
        @JavascriptInterface
        fun rtcRinging(requestId: String, uid: String, stage: String, detail: String) =
            launchJson(requestId, "上报失败") { RtcRinging(this@MainActivity, uid, stage, detail)() }

        /** 拉取未处理的来电。 */
        @JavascriptInterface
        fun rtcPending(requestId: String) = launchJson(requestId, "拉取来电失败") {
            this@MainActivity.rtcPending()
        }

        // ===== 实名 =====

        @JavascriptInterface
        fun realnameSelf(requestId: String) {
            netScope.launch { this@MainActivity.realnameSelf(requestId) }
        }

        /**
         * 上传证件照：相册选图 → 原生上传 → 回 H5 的 mediaId。
         * side：front（人像面）/back（国徽面）。
         */
        @JavascriptInterface
        fun realnameUpload(requestId: String, side: String, uri: String) {
            netScope.launch { RealnameUploadAction(uri, this@MainActivity, requestId, side)() }
        }

        @JavascriptInterface
        fun realnameSubmit(
            requestId: String,
            realName: String,
            idCardNumber: String,
            frontMediaId: String,
            backMediaId: String,
        ) = launchJson(requestId, "提交失败") {
            RealnameSubmitAction(this@MainActivity, realName, idCardNumber, frontMediaId, backMediaId)()
        }

        // ===== 理财与账户 =====

        internal fun okData(v: Any?) = """{"ok":true,"data":${v?.toString() ?: "null"}}"""

        /**
         * okData wraps a value as {"ok":true,"data":...}, inserting its toString as raw JSON, or
         * null when the value is null. For example, a result printing as {"balance":0} becomes
         * {"ok":true,"data":{"balance":0}}.
         */
        @JavascriptInterface fun financeWallet(requestId: String) =
            launchJson(requestId, "加载失败") { okData(finance.wallet()) }

        @JavascriptInterface fun financeCheckin(requestId: String) =
            launchJson(requestId, "签到失败") { okData(finance.checkin()) }

        @JavascriptInterface fun financeLedger(requestId: String, page: Int, pageSize: Int) =
            launchJson(requestId, "加载失败") { okData(finance.ledger(page, pageSize)) }

        @JavascriptInterface fun financeBankCards(requestId: String) =
            launchJson(requestId, "加载失败") { okData(finance.bankCards()) }

        @JavascriptInterface fun financeCreateBankCard(requestId: String, dataJson: String) =
            launchJson(requestId, "保存失败") { FinanceCreateBankCardRequest(this, this@MainActivity, dataJson)() }

        @JavascriptInterface fun financeUpdateBankCard(requestId: String, id: String, dataJson: String) =
            launchJson(requestId, "保存失败") { financeUpdateBankCard(this@MainActivity, id, dataJson) }

        @JavascriptInterface fun financeDeleteBankCard(requestId: String, id: String) =
            launchJson(requestId, "删除失败") { FinanceDeleteBankCardRequest(this, this@MainActivity, id)() }

        @JavascriptInterface fun financePaymentPasswordStatus(requestId: String) =
            launchJson(requestId, "加载失败") { okData(finance.paymentPasswordStatus()) }

        @JavascriptInterface fun financeUpdatePaymentPassword(
            requestId: String, currentAccountPassword: String, newPaymentPassword: String,
        ) = launchJson(requestId, "设置失败") {
            financeUpdatePaymentPassword(this@MainActivity, currentAccountPassword, newPaymentPassword)
        }

        @JavascriptInterface fun financeRechargeChannels(requestId: String) =
            launchJson(requestId, "加载失败") { okData(finance.rechargeChannels()) }

        @JavascriptInterface fun financeRechargeChannelQr(requestId: String, id: String) =
            launchJson(requestId, "加载失败") { FinanceRechargeChannelQrRequest(this, this@MainActivity, id)() }

        /**
         * Launches on netScope directly instead of through launchJson. The lambda receives f, n
         * and m from UploadFinanceMedia and gives the upload its own id from nextRequestId,
         * separate from the page's requestId.
         */
        @JavascriptInterface fun financeUploadRechargeProof(requestId: String, uri: String) =
            netScope.launch {
                UploadFinanceMedia(uri, this@MainActivity, requestId) { f, n, m ->
                    finance.uploadRechargeProof(f, n, m, nextRequestId())
                }()
            }

        @JavascriptInterface fun financeSubmitRecharge(
            requestId: String, amountCents: String, channelId: String, proofMediaId: String, remark: String,
        ) = launchJson(requestId, "提交失败") {
            financeSubmitRecharge(this@MainActivity, amountCents, channelId, proofMediaId, remark)
        }

        @JavascriptInterface fun financeRecharges(requestId: String, page: Int, pageSize: Int, status: String) =
            launchJson(requestId, "加载失败") { okData(finance.recharges(page, pageSize, status)) }

        /**
         * Same shape as the recharge proof upload, but it calls the withdrawal payout QR upload.
         */
        @JavascriptInterface fun financeUploadWithdrawQr(requestId: String, uri: String) =
            netScope.launch {
                UploadFinanceMedia(uri, this@MainActivity, requestId) { f, n, m ->
                    finance.uploadWithdrawPayoutQr(f, n, m, nextRequestId())
                }()
            }

        @JavascriptInterface fun financeWithdrawalPolicy(requestId: String) =
            launchJson(requestId, "加载失败") { okData(finance.withdrawalPolicy()) }

        @JavascriptInterface fun financeSubmitWithdrawal(
            requestId: String, payoutMethod: String, bankCardId: String, payoutQrMediaId: String,
            amountCents: String, paymentPassword: String,
        ) = launchJson(requestId, "提交失败") {
            financeSubmitWithdrawal(
                this@MainActivity, payoutMethod, bankCardId, payoutQrMediaId, amountCents, paymentPassword,
            )
        }

        @JavascriptInterface fun financeWithdrawals(requestId: String, page: Int, pageSize: Int, status: String) =
            launchJson(requestId, "加载失败") { okData(finance.withdrawals(page, pageSize, status)) }

        // ===== 红包 =====

        @JavascriptInterface fun redpacketSend(requestId: String, dataJson: String) =
            launchJson(requestId, "发送失败") { RedPacketSendAction(dataJson, this@MainActivity, this)() }

        @JavascriptInterface fun redpacketGrab(requestId: String, id: String) =
            launchJson(requestId, "领取失败") { RedPacketGrabAction(this, this@MainActivity, id)() }

        @JavascriptInterface fun redpacketDetail(requestId: String, id: String) =
            launchJson(requestId, "加载失败") { RedPacketDetailAction(this, this@MainActivity, id)() }

        // ===== 消息撤回 / 编辑 =====

        @JavascriptInterface fun messageRecall(requestId: String, targetType: Int, serverId: String) =
            launchJson(requestId, "撤回失败") {
                recallMessage(this@MainActivity, targetType, serverId)
            }

        @JavascriptInterface fun messageEdit(
            requestId: String, targetType: Int, serverId: String, content: String,
        ) = launchJson(requestId, "编辑失败") {
            this@MainActivity.messageEdit(targetType, serverId, content)
        }

        // ===== 新闻 =====

        @JavascriptInterface fun newsList(requestId: String, page: Int, pageSize: Int) =
            launchJson(requestId, "加载失败") { okData(news.list(page, pageSize)) }

        @JavascriptInterface fun newsDetail(requestId: String, id: String) =
            launchJson(requestId, "加载失败") { okData(news.detail(id)) }

        // ===== 桌面角标 =====

        @JavascriptInterface
        fun updateBadge(count: Int) {
            // Has no requestId and resolves nothing. It runs on the JavaScript thread and passes
            // the count straight to BadgeHelper.
            BadgeHelper.setCount(this@MainActivity, count)
        }

        /** 外链用系统浏览器打开。 */
        @JavascriptInterface
        fun openExternalUrl(url: String) {
            // Blank URLs are ignored. runCatching swallows any failure to start the activity, such
            // as no app for the URI, and FLAG_ACTIVITY_NEW_TASK opens the target in its own task.
            if (url.isBlank()) return
            runOnUiThread {
                runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }

        /** 相册选图：系统 Photo Picker（单选）；结果以 uri 字符串数组回 H5。 */
        @JavascriptInterface
        fun pickPhoto(requestId: String) {
            // The callback field holds one handler, replaced on each call. The answer lists uri
            // strings and is empty when the user cancels, for example {"ok":true,"uris":[]}.
            runOnUiThread {
                pickCallback = { uris ->
                    val arr = org.json.JSONArray()
                    uris.forEach { arr.put(it.toString()) }
                    resolve(requestId, """{"ok":true,"uris":$arr}""")
                }
                pickMedia.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        }
    }
}
