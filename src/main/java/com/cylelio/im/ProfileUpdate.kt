/*
 * Passes profile edits to chat.updateProfile and returns its string result unchanged.
 */
package com.cylelio.im

internal suspend fun MainActivity.profileUpdate(nickName: String, signature: String, sex: Int): String =
    chat.updateProfile(nickName, signature, sex)
