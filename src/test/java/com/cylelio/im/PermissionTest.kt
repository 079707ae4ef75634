/*
 * Tests how the permission coordinator answers page requests through the bridge and the
 * WebChromeClient, with Robolectric shadows standing in for the system dialog. A capability name
 * maps to one of NEED_ASK, EFFECTIVE, UNAVAILABLE or BLOCKED. permissionEnsure can open a dialog,
 * so each test calls answerDialog before reading the reply for that request id. answerDialog sets
 * the granted state and the rationale flag in the shadows, then delivers the result as the
 * framework would.
 */
package com.cylelio.im

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PermissionTest : AppHarness() {

    private fun status(r: org.json.JSONObject) = r.getString("status")

    /** Answers the system permission dialog that the coordinator opened. */
    private fun answerDialog(granted: Boolean, rationale: Boolean = false) {
        // Only the most recent request the activity made is answered, so each ensure must be
        // answered before the next one opens a dialog.
        val req = shadowOf(activity).lastRequestedPermission
        req.requestedPermissions.forEach {
            if (granted) shadowOf(activity.application).grantPermissions(it)
            // The rationale flag tells a plain denial apart from a permanent refusal: the tests
            // expect true to give NEED_ASK and false to give BLOCKED.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale)
        }
        val results = IntArray(req.requestedPermissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // As the system does: the request is over before the result is handed on.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // The result goes back with the original request code and permission list, so the
        // coordinator sees the same request it opened.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
    }

    @Test
    fun queryAndEnsureMapCapabilitiesToStatuses() {
        // Nothing has been granted yet: the camera still needs asking, photo picking counts as
        // effective without any grant, and Bluetooth is unavailable for both query and ensure.
        assertEquals("NEED_ASK", status(call { permissionQuery(it, "CAMERA") }))
        assertEquals("EFFECTIVE", status(call { permissionQuery(it, "PHOTOS_PICK") }))
        assertEquals("UNAVAILABLE", status(call { permissionQuery(it, "BLUETOOTH") }))
        assertEquals("UNAVAILABLE", status(call { permissionEnsure(it, "BLUETOOTH") }))

        val id = "ensure-mic"
        // The reply for "ensure-mic" is read only after the dialog is answered, and it must report
        // both EFFECTIVE and granted.
        bridge.permissionEnsure(id, "MICROPHONE")
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        answerDialog(granted = true)
        val r = answer(id)
        assertEquals("EFFECTIVE", status(r))
        assertTrue(r.getBoolean("granted"))

        bridge.permissionEnsure("ensure-notify", "NOTIFICATIONS")
        answerDialog(granted = true)
        assertEquals("EFFECTIVE", status(answer("ensure-notify")))
    }

    @Test
    fun deniedThenPermanentlyRefusedBecomesBlocked() {
        bridge.permissionEnsure("first", "CAMERA")
        answerDialog(granted = false, rationale = true)
        // Refused while the system would still show a rationale, so the user can be asked again:
        // NEED_ASK.
        assertEquals("NEED_ASK", status(answer("first")))

        bridge.permissionEnsure("second", "CAMERA")
        answerDialog(granted = false, rationale = false)
        // Refused again with no rationale, which counts as a permanent refusal: BLOCKED.
        assertEquals("BLOCKED", status(answer("second")))
        // Blocked answers at once, without another dialog.
        val before = shadowOf(activity).lastRequestedPermission
        assertEquals("BLOCKED", status(call { permissionEnsure(it, "CAMERA") }))
        // The same object identity proves that no new permission request was made.
        assertTrue(before === shadowOf(activity).lastRequestedPermission)

        bridge.openAppSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent must open this app's own details page, named by its package.
        assertEquals(Uri.parse("package:com.cylelio.im"), settings.data)
    }

    /**
     * A minimal PermissionRequest that records what the chrome client grants or denies, in place
     * of a real web page.
     */
    private class PageRequest(private val res: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun webRtcRequestIsGrantedOnlyWhenEveryCapabilityIs() {
        val chrome = web.webChromeClient
        val both = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)

        val refused = PageRequest(both)
        chrome.onPermissionRequest(refused)
        answerDialog(granted = false)
        idle()
        // Refusing the dialog denies the whole WebRTC request, and no resource is granted.
        assertTrue(refused.denied)
        assertNull(refused.granted)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val ok = PageRequest(both + PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(ok)
        idle()
        // Both permissions are already held, so only audio and video are granted; the extra MIDI
        // sysex resource is left out.
        assertEquals(both.toList(), ok.granted!!.toList())

        val other = PageRequest(arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX))
        chrome.onPermissionRequest(other)
        // A request holding only a resource the client does not support is denied at once, with no
        // dialog and no idle needed.
        assertTrue(other.denied)
    }
}
