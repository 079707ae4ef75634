package com.cylelio.im.net

/** 网络/接口错误。[isAuth] 标记登录态失效。 */
class ApiException(
    val code: Int,
    override val message: String,
    val isAuth: Boolean = false,
    /** 传输层失败标记；业务 code 错误为 false。 */
    val isNetwork: Boolean = false,
) : Exception(message)
