/*
 * Fetches one news item by id and wraps it with okData for the bridge.
 */
package com.cylelio.im

private suspend fun MainActivity.NativeBridge.newsDetail(activity: MainActivity, id: String): String =
    okData(activity.news.detail(id))
