/*
 * Passes a permission result back to the waiting bridge request, serialized by statusJson.
 */
package com.cylelio.im

import com.cylelio.im.permission.PermissionStatus

class PermissionStatusCallback(
    private val activity: MainActivity,
    private val requestId: String
) : (PermissionStatus) -> Unit {
    override fun invoke(st: PermissionStatus) {
        activity.resolve(requestId, activity.statusJson(st))
    }
}
