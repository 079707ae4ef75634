/*
 * Robolectric tests that drive the app's bridge calls for friend requests, friend management,
 * groups and group read receipts, looking at each side by switching accounts. Every test registers
 * fresh accounts and calls switchTo before acting as one of them, so the order of steps matters. A
 * request must be sent before its receiver can list it, and the group owner must invite members
 * before they can read or quit. Small helpers wrap call in ok, take a named JSON array out of the
 * reply and turn it into a Kotlin list, so the assertions compare plain values.
 */
package com.cylelio.im

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest : AppHarness() {

    /**
     * Turns a JSONArray of objects into a List so that map, single and associate can be used on
     * it; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    /**
     * Does the same for arrays of ids and keeps the array order, which the receipt test relies on
     * when it compares the readed and unread lists.
     */
    private fun JSONArray.longs() = (0 until length()).map { getLong(it) }

    /**
     * box is "in" or "out", and status filters the list. An empty status returns requests of every
     * status, as the checks that expect ACCEPTED and REJECTED together show.
     */
    private fun requests(box: String, status: String) =
        ok(call { friendRequestList(it, box, status) }).getJSONArray("list").objs()

    /**
     * kind names a key of the contacts reply; these tests read "friends" and "groups".
     */
    private fun contacts(kind: String) = ok(call { contacts(it) }).getJSONArray(kind).objs()
    private fun convKeys() = ok(call { chatList(it) }).getJSONArray("list").objs().map { it.getString("convKey") }
    /**
     * Reads the first page of up to 20 messages from offset 0. An empty array means the
     * conversation has no stored messages.
     */
    private fun page(convKey: String) = ok(call { messagePage(it, convKey, 20, 0) }).getJSONArray("list")
    /**
     * Returned as a set, so the checks ignore member order.
     */
    private fun memberIds(gid: Long) =
        ok(call { groupMembers(it, "$gid") }).getJSONArray("members").objs().map { it.getLong("userId") }.toSet()
    private fun groupInfo(gid: Long) = ok(call { groupInfo(it, "$gid") }).getJSONObject("group")
    /**
     * Creates a group as the current account and returns its numeric id, which the other helpers
     * pass back as a string.
     */
    private fun createGroup(name: String) = ok(call { groupCreate(it, name) }).getJSONObject("group").getLong("id")

    @Test
    fun friendRequestsAreSentListedAcceptedAndRejected() {
        // register returns the names that friendRequestSend then takes as its target.
        val (a, b, c) = listOf(register("a"), register("b"), register("c"))
        switchTo(a)
        ok(call { friendRequestSend(it, b) })
        ok(call { friendRequestSend(it, c) })
        // The name belongs to no registered account, so the send fails: the reply carries ok=false
        // and the message 用户不存在 instead of throwing.
        val unknown = call { friendRequestSend(it, "nobody$a") }
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("用户不存在", unknown.getString("message"))
        // Outgoing pending requests are listed newest first. c was asked after b, so c's nickname
        // comes first.
        assertEquals(listOf("昵称$c", "昵称$b"), requests("out", "PENDING").map { it.getString("name") })

        // switchTo returns the account id; b's id is kept to check a's friend list at the end.
        val bId = switchTo(b)
        val incoming = requests("in", "").single()
        assertEquals("昵称$a", incoming.getString("name"))
        assertEquals("PENDING", incoming.getString("status"))
        // Accepting takes the request id as a string. Afterwards the same request id appears under
        // ACCEPTED, and no request is left pending.
        ok(call { friendRequestAccept(it, incoming.getString("id")) })
        assertEquals(incoming.getLong("id"), requests("in", "ACCEPTED").single().getLong("id"))
        assertTrue(requests("in", "PENDING").isEmpty())

        switchTo(c)
        // single() also checks that exactly one pending request reached c before c rejects it.
        ok(call { friendRequestReject(it, requests("in", "PENDING").single().getString("id")) })
        assertEquals("REJECTED", requests("in", "").single().getString("status"))
        // A rejected request adds no friend on c's side.
        assertTrue(contacts("friends").isEmpty())

        switchTo(a)
        // Seen from a, each outgoing request now carries the answer its receiver gave.
        assertEquals(mapOf("昵称$b" to "ACCEPTED", "昵称$c" to "REJECTED"),
            requests("out", "").associate { it.getString("name") to it.getString("status") })
        // Only the accepted request produced a friend.
        assertEquals(listOf(bId), contacts("friends").map { it.getLong("id") })
    }

    @Test
    fun friendsAreFoundRenamedMutedClearedAndDeleted() {
        val (a, b) = listOf(register("a"), register("b"))
        // befriend returns ids in the order the names were given; only a's id is kept, and the
        // calls below treat a as the friend of the current account.
        val (aId) = befriend(a, b)

        // userSearch by a's name returns its hits under "data", here exactly one.
        val found = ok(call { userSearch(it, a) }).getJSONArray("data").objs().single()
        assertEquals(aId, found.getLong("id"))
        assertEquals("昵称$a", found.getString("name"))
        assertEquals("昵称$a", ok(call { userFind(it, "$aId") }).getJSONObject("data").getString("name"))
        val friend = ok(call { friendFind(it, "$aId") }).getJSONObject("friend")
        assertEquals("昵称$a", friend.getString("nickName"))
        assertFalse(friend.getBoolean("isDnd"))

        // The remark replaces the nickname as the name shown in contacts, while friendFind still
        // reports nickName and remarkName separately.
        ok(call { friendSetRemark(it, "$aId", "老友") })
        assertEquals("老友", contacts("friends").single().getString("name"))
        ok(call { friendSetDnd(it, "$aId", true) })
        val set = ok(call { friendFind(it, "$aId") }).getJSONObject("friend")
        assertEquals("老友", set.getString("remarkName"))
        assertTrue(set.getBoolean("isDnd"))

        // A private conversation is keyed by PRIVATE: plus the peer's id.
        val conv = "PRIVATE:$aId"
        // Type 1 with an empty at-list and no receipt sends a text message to a.
        ok(call { messageSend(it, 1, "$aId", "你好", "", false) })
        assertTrue(conv in convKeys())
        assertEquals("你好", page(conv).getJSONObject(0).getString("content"))
        // Clearing the chat removes both the conversation entry and its stored messages.
        ok(call { friendClearChat(it, "$aId") })
        assertFalse(conv in convKeys())
        assertEquals(0, page(conv).length())
        // Syncing again from the server brings nothing back: the chat is gone there too.
        runBlocking { activity.chat.pullOffline() }
        assertFalse(conv in convKeys())
        assertEquals(0, page(conv).length())

        ok(call { friendDelete(it, "$aId") })
        assertTrue(contacts("friends").isEmpty())
    }

    @Test
    fun groupIsCreatedManagedAndLeftOutOfContactsOnceGone() {
        val (a, b, c) = listOf(register("a"), register("b"), register("c"))
        // The ids come back in the order the names were passed, so they can be destructured as a,
        // b and c.
        val (aId, bId, cId) = befriend(a, b, c)
        switchTo(a)
        val gid = createGroup("读书会")
        assertEquals("读书会", groupInfo(gid).getString("name"))
        // The id list holds a space after a comma, an empty entry and a non-number. The member
        // check shows that b and c were added and the stray entries added no one.
        ok(call { groupInvite(it, "$gid", "$bId, $cId,,x") })
        assertEquals(setOf(aId, bId, cId), memberIds(gid))
        // Removing c leaves the owner and b.
        ok(call { groupRemove(it, "$gid", "$cId") })
        assertEquals(setOf(aId, bId), memberIds(gid))

        ok(call { groupModify(it, "$gid", "新读书会") })
        // groupModifyProfile takes a JSON object of fields. The second call sends only notice, and
        // the info check shows the fields set by the first call were kept.
        ok(call { groupModifyProfile(it, "$gid",
            """{"remarkGroupName":"我的群","headImage":"g/full.png","headImageThumb":"g/thumb.png"}""") })
        ok(call { groupModifyProfile(it, "$gid", """{"notice":"周五见"}""") })
        val info = groupInfo(gid)
        assertEquals(listOf("新读书会", "周五见", "我的群", "g/full.png"),
            listOf("name", "notice", "remarkGroupName", "headImage").map { info.getString(it) })
        // Contacts names the group by its remark rather than its group name, and builds the avatar
        // from the thumbnail path prefixed with the file host.
        val listed = contacts("groups").single()
        assertEquals("我的群", listed.getString("name"))
        assertEquals("https://files.alpha.example/g/thumb.png", listed.getString("avatar"))
        ok(call { groupDnd(it, "$gid", true) })
        assertTrue(groupInfo(gid).getBoolean("isDnd"))

        // A group conversation is keyed by GROUP: plus the group id; message type 2 sends to a
        // group.
        val conv = "GROUP:$gid"
        ok(call { messageSend(it, 2, "$gid", "大家好", "", false) })
        assertTrue(conv in convKeys())
        ok(call { groupDeleteChat(it, "$gid") })
        assertFalse(conv in convKeys())
        assertEquals(0, page(conv).length())

        // c was removed earlier, so c lists no groups.
        switchTo(c)
        assertTrue(contacts("groups").isEmpty())
        switchTo(b)
        assertEquals(listOf(gid), contacts("groups").map { it.getLong("id") })
        // After quitting, b no longer lists the group. Once the owner dissolves it, a's list is
        // empty too.
        ok(call { groupQuit(it, "$gid") })
        assertTrue(contacts("groups").isEmpty())
        switchTo(a)
        ok(call { groupDissolve(it, "$gid") })
        assertTrue(contacts("groups").isEmpty())
    }

    @Test
    fun readReceiptsSplitMembersAndLeaveOutThoseWhoQuit() {
        val (a, b, c) = listOf(register("a"), register("b"), register("c"))
        val (aId, bId, cId) = befriend(a, b, c)
        switchTo(a)
        val gid = createGroup("回执群")
        ok(call { groupInvite(it, "$gid", "$bId,$cId") })
        // The last argument asks for read receipts. The message's serverId is what markRead and
        // groupReadedUsers take.
        val mid = ok(call { messageSend(it, 2, "$gid", "收到请回复", "", true) }).getJSONObject("message").getLong("serverId")

        switchTo(b)
        // Type 2 with the group id marks the message as read for b.
        ok(call { markRead(it, 2, "$gid", "$mid") })
        switchTo(a)
        // With only b having read: one reader out of three members, and unread holds the sender a
        // and then c.
        val one = ok(call { groupReadedUsers(it, "$gid", "$mid") })
        assertEquals(1, one.getInt("readedCount"))
        assertEquals(3, one.getInt("total"))
        assertEquals(listOf(bId), one.getJSONArray("readed").longs())
        assertEquals(listOf(aId, cId), one.getJSONArray("unread").longs())

        // c reads, then quits: still among the server's readers, but no longer a counted member.
        switchTo(c)
        ok(call { markRead(it, 2, "$gid", "$mid") })
        ok(call { groupQuit(it, "$gid") })
        switchTo(a)
        // readedCount still counts c's read, but total and both lists come from the current
        // members only, so c appears in neither list.
        val two = ok(call { groupReadedUsers(it, "$gid", "$mid") })
        assertEquals(2, two.getInt("readedCount"))
        assertEquals(2, two.getInt("total"))
        assertEquals(listOf(bId), two.getJSONArray("readed").longs())
        assertEquals(listOf(aId), two.getJSONArray("unread").longs())

        // A group id that is not a number is refused with ok=false rather than throwing.
        assertFalse(call { groupReadedUsers(it, "g$gid", "$mid") }.getBoolean("ok"))
    }
}
