/*
 * Fetches one page of news items and wraps it with okData for the bridge.
 */
package com.cylelio.im

private suspend fun MainActivity.NativeBridge.newsList(activity: MainActivity, page: Int, pageSize: Int): String =
    okData(activity.news.list(page, pageSize))
