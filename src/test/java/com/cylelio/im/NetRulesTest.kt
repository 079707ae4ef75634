/*
 * Checks three network rules under Robolectric: ApiClient recovering from an expired access token,
 * AppEndpoints picking and rotating routes from a discovery policy, and H5PathHandler keeping file
 * lookups inside its directory. AppEndpoints keeps its routes in shared state that outlives a
 * single test. The route test therefore restores a single stub route in its finally block before
 * making its last check.
 */
package com.cylelio.im

import androidx.webkit.WebViewAssetLoader
import com.cylelio.im.net.ApiClient
import com.cylelio.im.net.ApiException
import com.cylelio.im.net.AppEndpoints
import com.cylelio.im.net.H5PathHandler
import com.cylelio.im.net.LoginInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetRulesTest : AppHarness() {

    @Test
    fun staleTokenIsRefreshedOnceThenLoginIsNeeded() = runBlocking {
        login(register())
        val session = activity.session
        val good = session.current!!
        val api = ApiClient(session)

        // The access token is stale but the refresh token is still valid, so getData is expected
        // to refresh, retry and return the logged-in user, with a new token saved in the session.
        session.save(good.copy(accessToken = "stale"))
        val self = api.getData("/user/self") as JSONObject
        assertEquals(JSONObject(good.userInfoJson).getLong("id"), self.getLong("id"))
        assertNotEquals("stale", session.accessToken)

        // This time the refresh token itself is unknown, so the refresh fails and the call must
        // end in an auth ApiException with code 401 instead of looping.
        session.save(LoginInfo("stale", "unknown-refresh", good.userInfoJson))
        try {
            api.getData("/user/self")
            fail("a failed refresh must need login")
        } catch (e: ApiException) {
            assertEquals(401, e.code)
            assertTrue(e.isAuth)
        }
    }

    private fun route(name: String, api: String, ws: String, priority: Int) =
        JSONObject().put("name", name).put("apiUrl", api).put("websocketUrl", ws).put("priority", priority)

    @Test
    fun routeDiscoveryKeepsSecureRoutesInPriorityOrder() {
        try {
            // Policy version 7 with three routes: "plain" uses http and must be dropped, and the
            // rest are ordered by priority, so "a" (1) comes before "b" (2). "a" is given without
            // a path and is expected back as .../api.
            AppEndpoints.applyRouteDiscovery(7, JSONArray()
                .put(route("plain", "http://x.example", "wss://x.example/im", 0))
                .put(route("b", "https://b.example/api", "wss://b.example/im", 2))
                .put(route("a", "https://a.example", "wss://a.example/im", 1)))
            assertEquals("https://a.example/api", AppEndpoints.apiBaseUrl)
            assertEquals("wss://a.example/im", AppEndpoints.wsUrl)

            // Version 6 is lower than the active 7, so this policy is ignored and route "a" stays
            // active.
            AppEndpoints.applyRouteDiscovery(6, JSONArray().put(route("old", "https://old.example", "wss://old.example", 1)))
            assertEquals("https://a.example/api", AppEndpoints.apiBaseUrl)

            // advanceRoute steps to the next route and wraps around: a → b → a, returning true
            // each time.
            assertTrue(AppEndpoints.advanceRoute())
            assertEquals("https://b.example/api", AppEndpoints.apiBaseUrl)
            assertEquals("wss://b.example/im", AppEndpoints.wsUrl)
            assertTrue(AppEndpoints.advanceRoute())
            assertEquals("https://a.example/api", AppEndpoints.apiBaseUrl)
        } finally {
            // Version 0 always applies: back to the stub's host for the other tests.
            AppEndpoints.applyRouteDiscovery(0, JSONArray()
                .put(route("stub", "https://im.alpha.example/api", "wss://im.alpha.example/im", 1)))
        }
        // After the reset only one route is left, so the test expects advanceRoute to return
        // false.
        assertFalse(AppEndpoints.advanceRoute())
    }

    @Test
    fun h5PathHandlerServesOnlyInsideTheActiveDirectory() {
        val root = File(activity.filesDir, "h5_test").apply { mkdirs() }
        File(root, "index.html").writeText("active page")
        File(activity.filesDir, "secret.txt").writeText("secret")
        val handler = H5PathHandler(WebViewAssetLoader.AssetsPathHandler(activity)) { root }

        assertEquals("active page", handler.handle("h5/index.html")!!.data.reader().readText())
        // "../" would climb from the h5 root into filesDir. The check only demands that the secret
        // text is not served, so either a null or some other response passes.
        assertNotEquals("secret", handler.handle("h5/../secret.txt")?.data?.reader()?.readText())
    }
}
