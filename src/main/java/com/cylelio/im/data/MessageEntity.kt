package com.cylelio.im.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// 消息落库到本地 SQLite。自增主键 rowId=0 时自动生成。
// 按服务端 serverId 与本地 localId 去重(见 ImStore.upsertMessage)。
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val accountId: Long,                   // 当前登录身份（切号隔离）
    val convKey: String,                   // PRIVATE:<id> / GROUP:<id>
    @ColumnInfo(name = "messageId") val serverId: Long = 0,                // 服务端 msgId，本地发送中=0
    val localId: Long = 0,                 // 客户端生成 id，重试/去重对账
    val type: Int,
    val content: String = "",
    val sendId: Long = 0,
    val recvId: Long = 0,
    val groupId: Long = 0,
    val seqNo: Long = 0,                   // 会话内 seq 游标
    @ColumnInfo(name = "createTime") val sendTime: Long = 0,
    val status: Int = 0,
    val selfSend: Boolean = false,         // true=本人发出
    val readedCount: Int = 0,
)
