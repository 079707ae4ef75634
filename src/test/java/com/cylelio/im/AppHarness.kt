package com.cylelio.im

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.cylelio.im.data.ImDatabase
import com.cylelio.im.data.ImStore
import com.cylelio.im.net.Session
import com.cylelio.im.service.AppEvents
import com.cylelio.im.service.ImConnectionService
import com.cylelio.im.stub.ImStub
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates, so the page's answers and events can be read back. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()
    val callbacks = CopyOnWriteArrayList<ValueCallback<String>?>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        callbacks += callback
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Launches MainActivity against the stub server and calls its bridge as the page does; answers are
 * read from what reaches window.__msResolve, events from window.__msEvent.
 */
abstract class AppHarness {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    lateinit var bridge: MainActivity.NativeBridge
    lateinit var web: RecordingWebView
    lateinit var view: WebView
    private var service: ServiceController<ImConnectionService>? = null

    @Before
    fun startApp() {
        ImStub.start()
        // Singletons outlive a Robolectric test's application; each test starts from none.
        for ((cls, field) in listOf(Session::class.java to "INSTANCE", ImStore::class.java to "inst",
            ImDatabase::class.java to "instance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // FileProvider keeps each authority's root, which lies in the previous test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AppEvents.setUiSink(null)
        AppEvents.takePendingCall()
        launch()
    }

    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        web = Shadow.extract(view)
        bridge = web.getJavascriptInterface("MinshengNative") as MainActivity.NativeBridge
    }

    @After
    fun stopApp() {
        service?.destroy()
        controller.pause().stop().destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds (or fails after 15 s). */
    fun <T> waitFor(what: String, done: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            done()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Calls one bridge method with a fresh request id and waits for its answer. */
    fun call(invoke: MainActivity.NativeBridge.(requestId: String) -> Unit): JSONObject {
        val id = UUID.randomUUID().toString()
        bridge.invoke(id)
        return answer(id)
    }

    fun answer(requestId: String): JSONObject {
        val prefix = "window.__msResolve && window.__msResolve(${JSONObject.quote(requestId)}, "
        return waitFor("answer to $requestId") {
            web.scripts.firstOrNull { it.startsWith(prefix) }?.let { JSONObject(it.removePrefix(prefix).dropLast(1)) }
        }
    }

    /** Payloads of the events of [type] that reached the page so far. */
    fun events(type: String): List<String> {
        val prefix = "window.__msEvent && window.__msEvent(${JSONObject.quote(type)}, "
        return web.scripts.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).dropLast(1) }
    }

    /** What the WebView gets for [url]: the app's request interception, as the page loads it. */
    fun load(url: String): WebResourceResponse? = web.webViewClient.shouldInterceptRequest(view, request(url))

    fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A content uri of the app's own FileProvider for [file], as a picker hands one over. */
    fun contentUri(file: File): Uri = FileProvider.getUriForFile(activity, "com.cylelio.im.fileprovider", file)

    fun uniqueName(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    /** Registers an account through the bridge and returns its user name (password "pw123456"). */
    fun register(prefix: String = "u"): String {
        val name = uniqueName(prefix)
        val r = call { authRegister(it, name, "昵称$name", PASSWORD, "") }
        check(r.optBoolean("ok")) { "register failed: $r" }
        return name
    }

    /** Logs in through the bridge; returns the userInfo the page receives. */
    fun login(name: String): JSONObject {
        val r = call { authLogin(it, name, PASSWORD) }
        check(r.optBoolean("ok")) { "login failed: $r" }
        return r.getJSONObject("userInfo")
    }

    fun ok(r: JSONObject) = r.also { assertTrue(r.toString(), r.getBoolean("ok")) }

    /** Logs out whoever is in, logs [name] in and returns its account id. */
    fun switchTo(name: String): Long {
        if (activity.session.isLoggedIn()) call { authLogout(it) }
        return login(name).getLong("id")
    }

    /** [from] asks each of [to], who accept; returns the ids of [from] and [to], logged in as the last. */
    fun befriend(from: String, vararg to: String): List<Long> {
        val ids = mutableListOf(switchTo(from))
        to.forEach { name -> ok(call { friendRequestSend(it, name) }) }
        to.forEach { name ->
            ids += switchTo(name)
            val req = ok(call { friendRequestList(it, "in", "PENDING") }).getJSONArray("list").getJSONObject(0)
            ok(call { friendRequestAccept(it, req.getString("id")) })
        }
        return ids
    }

    /** Runs the connection service that login started, as Android would. */
    fun runStartedService(): ImConnectionService {
        val intent = waitFor("service start") { shadowOf(activity.application).nextStartedService }
        val c = service ?: Robolectric.buildService(ImConnectionService::class.java, intent).create()
        service = c
        c.startCommand(0, 1)
        return c.get()
    }

    companion object {
        const val PASSWORD = "pw123456"
    }
}
