/*
 * Room row for one conversation in an account's list, keyed by rowKey, with display data,
 * last-message preview, sequence counters, unread count and pinned flag.
 */
package com.cylelio.im.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val rowKey: String,
    val accountId: Long,
    val convKey: String,
    val type: Int,
    val targetId: Long,
    val name: String? = null,
    val avatar: String? = null,
    val lastContent: String? = null,
    val lastTime: Long = 0,
    val lastMessageId: Long = 0,
    val maxSeqNo: Long = 0,
    val scannedThrough: Long = 0,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val updatedAt: Long = 0,
)
