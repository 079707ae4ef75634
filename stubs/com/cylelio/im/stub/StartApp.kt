// Stand-in for the device: the README's start. Starts the stub servers, then runs the real
// MainActivity under Robolectric (its JUnit runner is the host) and prints what the page receives
// for the first calls a page makes.
package com.cylelio.im.stub

import com.cylelio.im.AppHarness
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp : AppHarness() {
    @Test
    fun run() {
        println("page loaded: ${web.lastLoadedUrl}")
        println("bridgeVersion -> ${bridge.bridgeVersion()}")
        val name = uniqueName("demo")
        println("authRegister -> ${call { authRegister(it, name, "演示用户", PASSWORD, "") }}")
        println("authLogin -> ${call { authLogin(it, name, PASSWORD) }}")
        println("chatList -> ${call { chatList(it) }}")
    }
}

/** The harness starts the stub servers inside the Robolectric sandbox, beside the app. */
fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
