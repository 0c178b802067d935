package com.example.callbacksms

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app: MainActivity under Robolectric, against the server that -Dcallbacksms.server
 * names, and prints what the screen shows once the licence and payment info have loaded. Not part
 * of the test run; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The ANDROID_ID that a real device always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "start-device")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitFor(20) { !activity.findViewById<TextView>(R.id.licenseStatusText).text.startsWith("상태: UNKNOWN") &&
            activity.findViewById<TextView>(R.id.paymentAccountText).text.toString() != "계좌정보를 불러오는 중입니다." }
        println("== MainActivity (server ${System.getProperty("callbacksms.server")}) ==")
        print(activity.window.decorView.findViewById(android.R.id.content))
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Spinner -> println("[${(0 until view.count).joinToString(" | ") { view.getItemAtPosition(it).toString() }}]")
            is TextView -> view.text.takeIf { it.isNotBlank() }?.let { println(if (view.isClickable) "<$it>" else it) }
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it)) }
        }
    }
}
