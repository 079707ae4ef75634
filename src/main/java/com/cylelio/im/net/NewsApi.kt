package com.cylelio.im.net

import java.net.URLEncoder

/**
 * Thin wrappers that return raw getData results for the pension news list and a single item.
 */
class NewsApi(private val api: ApiClient) {
    suspend fun list(page: Int, pageSize: Int): Any? =
        api.getData("/news/pension?page=$page&pageSize=$pageSize")

    suspend fun detail(id: String): Any? =
        api.getData("/news/pension/${URLEncoder.encode(id, "UTF-8")}")
}
