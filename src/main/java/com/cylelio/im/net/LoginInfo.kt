/*
 * Immutable holder of access and refresh tokens plus user info as JSON text.
 */
package com.cylelio.im.net

data class LoginInfo(
    val accessToken: String,
    val refreshToken: String,
    val userInfoJson: String,
)
