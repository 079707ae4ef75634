/*
 * Submits the real name, ID number and two uploaded media IDs through activity.realname, and
 * returns the result in an ok JSON string.
 */
package com.cylelio.im

class RealnameSubmitAction(
    private val activity: MainActivity,
    private val realName: String,
    private val idCardNumber: String,
    private val frontMediaId: String,
    private val backMediaId: String
) {
    suspend operator fun invoke(): String {
        val self = activity.realname.submit(
            activity.nextRequestId(), realName, idCardNumber, frontMediaId, backMediaId
        )
        // The returned value is inserted unquoted, so it must already be JSON text.
        return "{\"ok\":true,\"self\":$self}"
    }
}
