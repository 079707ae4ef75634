/*
 * Robolectric tests of the wallet and related bridge calls: daily check-in, bank cards, payment
 * password, recharge, withdrawal, red packets, real-name checks and news pages. Each test
 * registers and logs in a fresh account, so the balance starts at zero. Money comes only from a
 * 100-cent check-in or from ImStub.credit. Replies are read through data, which asserts success
 * and returns the data object, or through refused, which asserts a failure with an exact message.
 * Uploads go through image, which writes a small file under the cache directory and hands the call
 * a content uri.
 */
package com.cylelio.im

import android.webkit.MimeTypeMap
import com.cylelio.im.stub.ImStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinanceTest : AppHarness() {

    /**
     * Asserts that the reply succeeded, then returns its data object; getJSONObject throws if data
     * is absent.
     */
    private fun data(r: JSONObject): JSONObject = ok(r).getJSONObject("data")

    /**
     * The whole reply serves as the assertion message, so an unexpected success or a different
     * failure shows what came back.
     */
    private fun refused(r: JSONObject, message: String) {
        assertFalse(r.toString(), r.getBoolean("ok"))
        assertEquals(message, r.getString("message"))
    }

    /**
     * The current balance in cents, read from the wallet.
     */
    private fun balance() = data(call { financeWallet(it) }).getLong("balanceCents")

    /** A picked image: a content uri of the app's FileProvider whose type comes from its extension. */
    private fun image(name: String): String {
        // Registers the extension-to-type mappings on the shadow MimeTypeMap, so a content uri's
        // type can be worked out from its file extension. This is how the .gif photo is told apart
        // from .jpg and .png.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("gif", "image/gif")
        }
        // The file holds four bytes. The tests check only the type and the url or media id that
        // comes back.
        val f = File(activity.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        return contentUri(f).toString()
    }

    @Test
    fun checkinCreditsTheWalletOncePerDay() {
        login(register())
        assertFalse(data(call { financeWallet(it) }).getBoolean("checkedInToday"))
        // The first check-in rewards 100 cents. A second one the same day is refused with 今日已签到,
        // so the balance stays at 100.
        val c = data(call { financeCheckin(it) })
        assertEquals(100, c.getLong("rewardCents"))
        refused(call { financeCheckin(it) }, "今日已签到")
        val w = data(call { financeWallet(it) })
        assertEquals(100, w.getLong("balanceCents"))
        assertTrue(w.getBoolean("checkedInToday"))
        // Page 1 with size 10 holds exactly one ledger entry, of type CHECKIN.
        val ledger = data(call { financeLedger(it, 1, 10) })
        assertEquals(1, ledger.getInt("total"))
        assertEquals("CHECKIN", ledger.getJSONArray("list").getJSONObject(0).getString("type"))
    }

    @Test
    fun bankCardsAreCreatedUpdatedAndDeleted() {
        login(register())
        // A card number containing letters is refused.
        refused(call { financeCreateBankCard(it, """{"bankName":"工行","cardNumber":"12ab","holderName":"张三"}""") },
            "银行卡号格式不正确")
        // Spaces in the number are accepted, and last4 is its final four digits: 6222 0212 3456
        // 7890 gives 7890.
        val card = data(call { financeCreateBankCard(it, """{"bankName":"工行","cardNumber":"6222 0212 3456 7890","holderName":"张三"}""") })
        assertEquals("7890", card.getString("last4"))
        val id = card.getString("id")
        // The update takes a partial JSON object and returns the whole updated card.
        assertEquals("李四", data(call { financeUpdateBankCard(it, id, """{"holderName":"李四"}""") }).getString("holderName"))
        val list = call { financeBankCards(it) }.getJSONArray("data")
        assertEquals(1, list.length())
        assertEquals("李四", list.getJSONObject(0).getString("holderName"))
        assertTrue(call { financeDeleteBankCard(it, id) }.getBoolean("ok"))
        assertEquals(0, call { financeBankCards(it) }.getJSONArray("data").length())
    }

    @Test
    fun paymentPasswordNeedsTheAccountPassword() {
        login(register())
        assertFalse(data(call { financePaymentPasswordStatus(it) }).getBoolean("set"))
        // The first argument must match the account's login password, PASSWORD, or the update is
        // refused with 登录密码错误.
        refused(call { financeUpdatePaymentPassword(it, "wrong", "123456") }, "登录密码错误")
        assertTrue(data(call { financeUpdatePaymentPassword(it, PASSWORD, "123456") }).getBoolean("set"))
        assertTrue(data(call { financePaymentPasswordStatus(it) }).getBoolean("set"))
    }

    @Test
    fun rechargeWithUploadedProofIsListed() {
        login(register())
        // The first recharge channel's id is used both for the QR lookup and for the submission.
        val channel = call { financeRechargeChannels(it) }.getJSONArray("data").getJSONObject(0).getString("id")
        assertTrue(data(call { financeRechargeChannelQr(it, channel) }).getString("qrUrl").startsWith("https://files.alpha.example/"))
        // The proof is a PNG upload; its mediaId is what financeSubmitRecharge takes.
        val proof = ok(call { financeUploadRechargeProof(it, image("proof.png")) }).getJSONObject("media")
        assertTrue(proof.getString("url").endsWith(".png"))
        // The amount is a string of cents: "1050" comes back as amountCents 1050.
        val r = data(call { financeSubmitRecharge(it, "1050", channel, proof.getString("mediaId"), "转账") })
        assertEquals("PENDING", r.getString("status"))
        assertEquals(1050, r.getLong("amountCents"))
        // Filtering by PENDING lists only the new recharge.
        val list = data(call { financeRecharges(it, 1, 10, "PENDING") }).getJSONArray("list")
        assertEquals(1, list.length())
        assertEquals(r.getLong("id"), list.getJSONObject(0).getLong("id"))
    }

    @Test
    fun withdrawalPaysOutByQrOrBankCardWithinTheBalance() {
        val name = register()
        login(name)
        data(call { financeCheckin(it) })
        // The balance is now 200 cents: 100 from the check-in and 100 credited directly on the
        // stub.
        ImStub.credit(name, 100)
        data(call { financeUpdatePaymentPassword(it, PASSWORD, "123456") })
        val card = data(call { financeCreateBankCard(it, """{"bankName":"建行","cardNumber":"6217000011112222","holderName":"王五"}""") })
        // A JPG payout QR is uploaded; its mediaId selects the QR payout below.
        val qr = call { financeUploadWithdrawQr(it, image("qr.jpg")) }.getJSONObject("media").getString("mediaId")
        assertTrue(data(call { financeWithdrawalPolicy(it) }).getJSONArray("payoutMethods").toString().contains("QR"))

        // Withdrawing 100 cents by QR succeeds, and the reply records the QR media id; 100 cents
        // remain.
        val byQr = data(call { financeSubmitWithdrawal(it, "QR", card.getString("id"), qr, "100", "123456") })
        assertEquals(qr, byQr.getString("payoutQrMediaId"))
        // With 100 cents still available, the wrong payment password is the only reason to refuse
        // this one.
        refused(call { financeSubmitWithdrawal(it, "BANK", card.getString("id"), "", "100", "654321") }, "支付密码错误")
        // Lower-case "bank" is accepted as the bank-card method, and the reply records the card
        // id. The balance drops to 0.
        val byBank = data(call { financeSubmitWithdrawal(it, "bank", card.getString("id"), qr, "100", "123456") })
        assertEquals(card.getLong("id"), byBank.getLong("bankCardId"))
        // At a balance of 0, a third 100-cent withdrawal is refused with 余额不足.
        refused(call { financeSubmitWithdrawal(it, "BANK", card.getString("id"), "", "100", "123456") }, "余额不足")

        assertEquals(0, balance())
        // Only the two successful withdrawals are recorded; an empty status lists all of them.
        assertEquals(2, data(call { financeWithdrawals(it, 1, 10, "") }).getInt("total"))
    }

    @Test
    fun redPacketGoesToTheChatAndIsGrabbedOnce() {
        val (a, b) = register() to register()
        // befriend returns ids in the order the names were given, so index 1 is b's id.
        val bId = befriend(a, b)[1]
        switchTo(a)
        // The check-in's 100 cents fund the 100-cent packet below.
        data(call { financeCheckin(it) })

        val packet = """{"recvId":$bId,"totalAmountCents":100,"count":1,"greeting":"新年快乐"}"""
        val sent = data(call { redpacketSend(it, packet) })
        val id = sent.getString("packetId")
        // Red-packet messages are type 6. Only events with a positive serverId are counted, which
        // leaves out events emitted before the server assigned an id.
        fun chatPackets() = events("chat.message").map { JSONObject(it) }.filter { it.getInt("type") == 6 && it.getLong("serverId") > 0 }
        val msg = chatPackets().single()
        assertEquals(bId, msg.getLong("recvId"))
        // The message content is JSON that carries the packet id.
        assertEquals(id, JSONObject(msg.getString("content")).getString("packetId"))
        assertEquals(0, balance())
        // With the balance spent, sending the same packet again is refused, and no further chat
        // message appears.
        refused(call { redpacketSend(it, packet) }, "余额不足")
        assertEquals(1, chatPackets().size)

        // Switches from a to b by logging out and in.
        call { authLogout(it) }
        login(b)
        // One packet with count 1 and 100 cents gives the single grabber all 100 cents. A second
        // grab is refused with 已领取.
        assertEquals(100, data(call { redpacketGrab(it, id) }).getLong("amountCents"))
        refused(call { redpacketGrab(it, id) }, "已领取")
        assertEquals(100, balance())
        val detail = data(call { redpacketDetail(it, id) })
        assertEquals(0, detail.getInt("remainingCount"))
        assertEquals(bId, detail.getJSONArray("grabs").getJSONObject(0).getLong("userId"))
    }

    @Test
    fun realnameIsSubmittedWithUploadedJpgOrPngPhotos() {
        login(register())
        val before = call { realnameSelf(it) }
        assertTrue(before.getBoolean("serviceAvailable"))
        // Before any submission, the status is NOT_SUBMITTED.
        assertEquals("NOT_SUBMITTED", before.getJSONObject("self").getString("status"))
        // A GIF is refused; only JPG and PNG photos pass.
        refused(call { realnameUpload(it, "front", image("id.gif")) }, "身份证照片仅支持JPG或PNG格式")
        val front = call { realnameUpload(it, "front", image("front.jpg")) }.getJSONObject("media")
        val back = call { realnameUpload(it, "back", image("back.png")) }.getJSONObject("media")
        // The side passed to realnameUpload appears in the media kind as realname- plus that side.
        assertEquals("realname-back", back.getString("kind"))
        // The submission takes a name, an id number and the two media ids, and leaves the check
        // PENDING.
        val r = call { realnameSubmit(it, "张三", "11010519491231002X", front.getString("mediaId"), back.getString("mediaId")) }
        assertEquals("PENDING", r.getJSONObject("self").getString("status"))
        assertEquals("PENDING", call { realnameSelf(it) }.getJSONObject("self").getString("status"))
    }

    @Test
    fun newsPagesAndDetail() {
        login(register())
        // With page size 4, the first page is full and the second holds the rest of total. A total
        // of 6, for example, would leave 2 on page 2.
        val first = data(call { newsList(it, 1, 4) })
        assertEquals(4, first.getJSONArray("list").length())
        val rest = data(call { newsList(it, 2, 4) }).getJSONArray("list")
        assertEquals(first.getInt("total") - 4, rest.length())
        val item = rest.getJSONObject(0)
        val detail = data(call { newsDetail(it, item.getString("id")) })
        assertEquals(item.getString("title"), detail.getString("title"))
        assertTrue(detail.getString("content").isNotEmpty())
        // An unknown id is refused with 资讯不存在.
        refused(call { newsDetail(it, "999") }, "资讯不存在")
    }
}
