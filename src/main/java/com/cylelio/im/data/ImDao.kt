/*
 * Room access to the conversations and messages tables. Every query except the two keyed by rowKey
 * filters by accountId, so accounts sharing the database stay apart.
 */
package com.cylelio.im.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ImDao {
    /**
     * REPLACE deletes any row with the same rowKey and inserts the new one. Callers must therefore
     * pass the full entity, because fields left out take the constructor defaults.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversation(conv: ConversationEntity)

    /**
     * Pinned conversations come first, and within each group the newest lastTime comes first.
     */
    @Query("SELECT * FROM conversations WHERE accountId = :accountId ORDER BY pinned DESC, lastTime DESC")
    suspend fun conversations(accountId: Long): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE rowKey = :rowKey LIMIT 1")
    suspend fun conversation(rowKey: String): ConversationEntity?

    @Query("DELETE FROM conversations WHERE rowKey = :rowKey")
    suspend fun deleteConversation(rowKey: String)

    /**
     * Returns the rowid of the inserted row. On a key conflict the old row is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(msg: MessageEntity): Long

    /**
     * Matches by primary key and changes nothing if no such row exists.
     */
    @Update
    suspend fun updateMessage(msg: MessageEntity)

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM messages WHERE accountId = :accountId AND localId = :localId LIMIT 1")
    suspend fun findByLocalId(accountId: Long, localId: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND messageId = :serverId LIMIT 1")
    suspend fun findByServerId(accountId: Long, serverId: Long): MessageEntity?

    @Query("SELECT MAX(maxSeqNo) FROM conversations WHERE accountId = :accountId AND convKey LIKE :prefix")
    suspend fun maxServerId(accountId: Long, prefix: String): Long?

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND convKey = :convKey ORDER BY createTime DESC, localId DESC LIMIT :limit OFFSET :offset")
    suspend fun pageMessages(accountId: Long, convKey: String, limit: Int, offset: Int): List<MessageEntity>

    // Messages of the account that have the given status, across all conversations.
    @Query("SELECT * FROM messages WHERE accountId = :accountId AND status = :status")
    suspend fun messagesByStatus(accountId: Long, status: Int): List<MessageEntity>

    /**
     * Removes only the messages, so the conversation row needs deleteConversation.
     */
    @Query("DELETE FROM messages WHERE accountId = :accountId AND convKey = :convKey")
    suspend fun deleteMessagesByConv(accountId: Long, convKey: String)
}
