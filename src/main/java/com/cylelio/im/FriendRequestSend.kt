/*
 * Sends a friend request by user name and returns the chat layer's string unchanged.
 */
package com.cylelio.im

internal suspend fun friendRequestSend(activity: MainActivity, targetUserName: String): String =
    activity.chat.sendFriendRequest(targetUserName)
