/*
 * Checks the account bridge methods against the stub server: registration, login, the auth state
 * reply, logout, system config, profile update and avatar upload. Each one is called as the page
 * calls it and checked through its JSON answer, the session, or the services Robolectric records
 * as started or stopped.
 */
package com.cylelio.im

import android.net.Uri
import com.cylelio.im.net.AppEndpoints
import com.cylelio.im.service.ImConnectionService
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHarness() {

    /**
     * Reads the logged-in user's stored userInfo and fails with a null error when there is no
     * session.
     */
    private fun userInfo() = JSONObject(activity.session.current!!.userInfoJson)

    @Test
    fun registerRefusesATakenName() {
        val name = register()
        val again = call { authRegister(it, name, "x", PASSWORD, "") }
        assertFalse(again.getBoolean("ok"))
        // Only the failure is fixed here; the code just has to differ from 200.
        assertTrue(again.getInt("code") != 200)
    }

    @Test
    fun loginStoresSessionAndStartsTheConnectionService() {
        val name = register()
        val wrong = call { authLogin(it, name, "bad-password") }
        assertFalse(wrong.getBoolean("ok"))
        // A wrong password answers code 400 and leaves no session, and no service is started,
        // because authLogin starts it only after a successful login.
        assertEquals(400, wrong.getInt("code"))
        assertFalse(activity.session.isLoggedIn())
        assertNull(shadowOf(activity.application).nextStartedService)

        val info = login(name)
        assertEquals(name, info.getString("userName"))
        assertEquals(name, userInfo().getString("userName"))
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(ImConnectionService::class.java.name, started.component!!.className)
    }

    @Test
    fun authStateFollowsLoginAndLogout() {
        val out = call { authState(it) }
        assertFalse(out.getBoolean("loggedIn"))
        assertTrue(out.isNull("userInfo"))

        val name = register()
        login(name)
        val state = call { authState(it) }
        assertTrue(state.getBoolean("loggedIn"))
        assertEquals(name, state.getJSONObject("userInfo").getString("userName"))

        val devId = activity.session.devId
        assertTrue(call { authLogout(it) }.getBoolean("ok"))
        assertFalse(activity.session.isLoggedIn())
        val stopped = shadowOf(activity.application).nextStoppedService
        assertEquals(ImConnectionService::class.java.name, stopped.component!!.className)
        assertFalse(call { authState(it) }.getBoolean("loggedIn"))
        // The device id stays the install's own after logout and a restart.
        stopApp()
        // startApp clears the Session singleton, so the device id has to come back from stored
        // data, not memory.
        startApp()
        assertEquals(devId, activity.session.devId)
    }

    @Test
    fun systemConfigAppliesRouteDiscovery() {
        val r = call { systemConfig(it) }
        assertTrue(r.getBoolean("ok"))
        val rd = r.getJSONObject("config").getJSONObject("routeDiscovery")
        // The config answer's first route and policy version must be the ones AppEndpoints now
        // uses.
        assertEquals(rd.getLong("policyVersion"), AppEndpoints.policyVersion)
        assertEquals(rd.getJSONArray("routes").getJSONObject(0).getString("apiUrl"), AppEndpoints.apiBaseUrl)
    }

    @Test
    fun profileUpdateIsStoredOnServerAndInSession() {
        login(register())
        val r = call { profileUpdate(it, "新昵称", "签名", 2) }
        assertTrue(r.getBoolean("ok"))
        assertEquals("新昵称", r.getJSONObject("userInfo").getString("nickName"))
        assertEquals("签名", userInfo().getString("signature"))
        // authState calls loadSelf before it reads the session, so this checks the values after
        // that reload.
        val server = call { authState(it) }.getJSONObject("userInfo")
        assertEquals("新昵称", server.getString("nickName"))
        assertEquals(2, server.getInt("sex"))
    }

    private fun contentUri(name: String, bytes: Long): Uri {
        val f = File(activity.cacheDir, name)
        // Sets the file's length without filling it, then writes three bytes at the start.
        RandomAccessFile(f, "rw").use { it.setLength(bytes); it.seek(0); it.write(byteArrayOf(1, 2, 3)) }
        return contentUri(f)
    }

    @Test
    fun avatarChangeUploadsThePickedImage() {
        login(register())
        val r = ok(call { avatarChange(it, contentUri("avatar.jpg", 100_000).toString()) })
        val head = r.getJSONObject("userInfo").getString("headImage")
        assertTrue(head.startsWith("https://files.alpha.example/"))
        assertEquals(head, call { authState(it) }.getJSONObject("userInfo").getString("headImage"))

        // 21 MiB is 22,020,096 bytes, which is above avatarChange's limit of 20,971,520 bytes, so
        // the upload is refused with that message.
        val big = call { avatarChange(it, contentUri("big.jpg", 21L * 1024 * 1024).toString()) }
        assertFalse(big.getBoolean("ok"))
        assertEquals("图片超过20MB", big.getString("message"))
    }
}
