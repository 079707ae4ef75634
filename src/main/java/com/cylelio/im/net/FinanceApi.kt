/*
 * Wraps the shared ApiClient with one call per finance endpoint: wallet and check-in, the wallet
 * ledger, bank cards, payment password, recharges and withdrawals. It keeps no state of its own
 * beyond the client. Ids and status filters are URL-encoded by enc before they go into a path or
 * query, while page numbers are inserted as they are. Most calls return whatever the client
 * returns, but the two file uploads return a JSONObject or throw.
 */
package com.cylelio.im.net

import java.io.File
import java.net.URLEncoder

import org.json.JSONObject

class FinanceApi(private val api: ApiClient) {

    suspend fun wallet(): Any? = api.getData("/finance/wallet")
    suspend fun checkin(): Any? = api.postData("/finance/checkin", JSONObject())
    suspend fun ledger(page: Int, pageSize: Int): Any? =
        api.getData("/finance/wallet/ledger?page=$page&pageSize=$pageSize")

    suspend fun bankCards(): Any? = api.getData("/finance/bank-cards")
    suspend fun createBankCard(data: JSONObject): Any? = api.postData("/finance/bank-cards", data)
    suspend fun updateBankCard(id: String, data: JSONObject): Any? =
        api.putData("/finance/bank-cards/${enc(id)}", data)

    /**
     * The card id goes into the path, and the requestId travels in a JSON body sent with the
     * DELETE.
     */
    suspend fun deleteBankCard(id: String, requestId: String): Any? =
        api.deleteData("/finance/bank-cards/${enc(id)}", JSONObject().put("requestId", requestId))

    suspend fun paymentPasswordStatus(): Any? = api.getData("/finance/payment-password")
    suspend fun updatePaymentPassword(data: JSONObject): Any? = api.putData("/finance/payment-password", data)

    suspend fun rechargeChannels(): Any? = api.getData("/finance/recharge/channels")
    suspend fun rechargeChannelQr(id: String): Any? = api.getData("/finance/recharge/channels/${enc(id)}/qr")

    suspend fun uploadRechargeProof(file: File, fileName: String, contentType: String, requestId: String): JSONObject {
        val r = api.postMultipart(
            "/finance/media/recharge-proof",
            file,
            "file",
            fileName,
            contentType,
            mapOf("requestId" to requestId)
        )
        // A response that is not a JSONObject, null included, becomes an ApiException with code -1
        // and a fixed message, so callers get either an object or an exception.
        return r as? JSONObject ?: throw ApiException(-1, "上传凭证失败")
    }

    suspend fun submitRecharge(data: JSONObject): Any? = api.postData("/finance/recharges", data)
    /**
     * An empty status leaves the filter out: page 2, pageSize 20 and status "" give
     * "?page=2&pageSize=20".
     */
    suspend fun recharges(page: Int, pageSize: Int, status: String): Any? =
        api.getData("/finance/recharges?page=$page&pageSize=$pageSize${if (status.isNotEmpty()) "&status=${enc(status)}" else ""}")

    suspend fun uploadWithdrawPayoutQr(file: File, fileName: String, contentType: String, requestId: String): JSONObject {
        val r = api.postMultipart(
            "/finance/media/withdraw-payout-qr",
            file,
            "file",
            fileName,
            contentType,
            mapOf("requestId" to requestId)
        )
        // Same rule as the recharge-proof upload, with its own fixed message.
        return r as? JSONObject ?: throw ApiException(-1, "上传收款码失败")
    }
    suspend fun withdrawalPolicy(): Any? = api.getData("/finance/withdrawal-policy")
    suspend fun submitWithdrawal(data: JSONObject): Any? = api.postData("/finance/withdrawals", data)
    suspend fun withdrawals(page: Int, pageSize: Int, status: String): Any? =
        api.getData("/finance/withdrawals?page=$page&pageSize=$pageSize${if (status.isNotEmpty()) "&status=${enc(status)}" else ""}")

    /**
     * This is form encoding, so a space becomes "+" rather than "%20", and "/" becomes "%2F",
     * which keeps an id inside a single path segment.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
