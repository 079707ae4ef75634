/*
 * Routes service events to the page's sink, but holds back rtc.signal while the page is not in the
 * foreground. Only the newest held signal is kept, because each one overwrites the last, and
 * takePendingCall hands it out once.
 */
package com.cylelio.im.service

/**
 * 后台服务 → 页面的事件通道。
 *
 * 事件交给页面设置的 sink（MainActivity.emitEvent → window.__msEvent）。页面不在前台时到达的
 * 来电信令（rtc.signal）不下发，暂存最近一条，等下次回前台由 [ImConnectionService.consumeCall] 交付。
 */
object AppEvents {
    private var sink: ((type: String, payloadJson: String) -> Unit)? = null
    /**
     * Volatile, since setForeground writes it without the lock that emit holds.
     */
    @Volatile private var foreground = false
    private var pendingCall: String? = null

    @Synchronized
    fun setUiSink(sink: ((type: String, payloadJson: String) -> Unit)?) {
        this.sink = sink
    }

    fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }

    @Synchronized
    fun emit(type: String, payloadJson: String) {
        if (type == "rtc.signal" && !foreground) {
            pendingCall = payloadJson
            return
        }
        sink?.invoke(type, payloadJson)
    }

    /** 取出暂存的来电信令，只交付一次。 */
    @Synchronized
    fun takePendingCall(): String? = pendingCall.also { pendingCall = null }
}
