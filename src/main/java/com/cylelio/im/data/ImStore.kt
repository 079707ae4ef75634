/*
 * Wraps a Room DAO in a lazily created, process-wide singleton and exposes suspend calls that
 * mostly pass straight through. Conversation rows are keyed "accountId:convKey", and convKey is
 * built from a type code and a target id. Messages are deduplicated on write by server id first,
 * then by local id, and inserted only when neither matches. maxServerId matches "GROUP:%" for type
 * 2 and "PRIVATE:%" for any other type, and returns 0 when nothing is stored.
 */
package com.cylelio.im.data

import android.content.Context

/** IM 聊天持久化门面(Room),对外 suspend。 */
class ImStore private constructor(private val dao: ImDao) {

    companion object {
        @Volatile private var inst: ImStore? = null
        fun get(ctx: Context): ImStore =
            inst ?: synchronized(this) {
                // The second null check inside the lock means two threads that both pass the first
                // check still build only one instance.
                inst ?: ImStore(ImDatabase.get(ctx).imDao()).also { inst = it }
            }

        /**
         * For example, type 2 with id 42 gives "GROUP:42", and any type other than 1 or 2 maps to
         * SYSTEM.
         */
        fun convKey(type: Int, targetId: Long): String = when (type) {
            2 -> "GROUP:$targetId"
            1 -> "PRIVATE:$targetId"
            else -> "SYSTEM:$targetId"
        }
    }

    /**
     * For example, account 7 with "PRIVATE:9" gives "7:PRIVATE:9", so clearChat deletes the same
     * row that upsertConversation wrote.
     */
    private fun rowKey(accountId: Long, convKey: String) = "$accountId:$convKey"

    suspend fun listConversations(accountId: Long): List<ConversationEntity> =
        dao.conversations(accountId)

    suspend fun pageMessages(accountId: Long, convKey: String, limit: Int, offset: Int) =
        dao.pageMessages(accountId, convKey, limit, offset)

    suspend fun upsertConversation(conv: ConversationEntity) {
        // The caller's rowKey is replaced, so the row is always keyed by account and conversation.
        dao.upsertConversation(conv.copy(rowKey = rowKey(conv.accountId, conv.convKey)))
    }

    suspend fun clearChat(accountId: Long, convKey: String) {
        dao.deleteMessagesByConv(accountId, convKey)
        dao.deleteConversation(rowKey(accountId, convKey))
    }

    /** 按 serverId(服务端ID) 幂等:已存在则更新,否则插入;返回落库后的实体(含 rowId)。 */
    suspend fun upsertMessage(msg: MessageEntity): MessageEntity {
        // The server-id match is checked first, so it wins when the server id and local id point
        // at different rows; copying rowId makes the update hit the existing row.
        if (msg.serverId > 0) {
            dao.findByServerId(msg.accountId, msg.serverId)?.let {
                val m = msg.copy(rowId = it.rowId)
                dao.updateMessage(m); return m
            }
        }
        if (msg.localId > 0) { // 无服务端ID的消息按本地ID幂等
            dao.findByLocalId(msg.accountId, msg.localId)?.let {
                val m = msg.copy(rowId = it.rowId)
                dao.updateMessage(m); return m
            }
        }
        // The returned copy carries the generated key from the insert.
        val rowId = dao.insertMessage(msg)
        return msg.copy(rowId = rowId)
    }

    suspend fun pendingByStatus(accountId: Long, status: Int) =
        dao.messagesByStatus(accountId, status)

    suspend fun findByServerId(accountId: Long, serverId: Long) =
        dao.findByServerId(accountId, serverId)

    suspend fun updateMessage(msg: MessageEntity) {
        dao.updateMessage(msg)
    }

    /** 该类型会话已落库消息中的最大 serverId(作拉取游标)。 */
    suspend fun maxServerId(accountId: Long, type: Int): Long =
        dao.maxServerId(accountId, if (type == 2) "GROUP:%" else "PRIVATE:%") ?: 0L
}
