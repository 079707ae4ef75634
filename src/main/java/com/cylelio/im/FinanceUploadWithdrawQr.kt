/*
 * Uploads a withdrawal payout QR image through finance, tagging the upload with a freshly
 * generated request id.
 */
package com.cylelio.im

import java.io.File

import org.json.JSONObject

private suspend fun MainActivity.uploadWithdrawQr(
    qr: File,
    mimeType: String,
    clientMessageId: String,
): JSONObject {
    val requestId = nextRequestId()
    return finance.uploadWithdrawPayoutQr(
        qr,
        mimeType,
        clientMessageId,
        requestId,
    )
}
