/*
 * Runs the app for a person to read rather than to assert: it starts the API server on a fixed
 * port, launches SplashActivity, follows its intent into MainActivity, answers the bot check, and
 * prints every visible text on each screen. Every step waits on the main looper through StandIns,
 * since the config, the splash delay and the home data all complete asynchronously.
 */
package com.example.streamingapp

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer

/**
 * The app's start (README): starts the API stand-in on the port that stubs/remote-config.json
 * names and launches the app from SplashActivity under Robolectric, printing what the screen
 * shows. Not a test; run it with `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun launch() {
        // The port comes from the api.port property, 8089 if unset, and has to match the one the
        // config file names.
        ApiServer.start(System.getProperty("api.port", "8089").toInt())
        // Firebase is started by hand because no init provider runs here.
        StandIns.startFirebase(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        StandIns.idle()
        println("== Splash: remote config saved, app_base_url = " +
            com.example.streamingapp.utils.SessionManager(splash).getConfigString("app_base_url"))
        // Up to 6 s for the splash's 3-second delay.
        StandIns.waitFor(6_000) { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        StandIns.idle()
        println("== After 3 s the splash opens ${next.component?.shortClassName}")

        // MainActivity gets the splash's own intent, as it would on a device.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The first dialog MainActivity shows here is the bot check.
        val botDialog = ShadowDialog.getLatestDialog()
        val dialogRoot = botDialog.window!!.decorView
        println("== Bot check dialog")
        printScreen(dialogRoot)
        // Adds the two shown numbers, the answer the dialog accepts.
        val sum = listOf(R.id.tv_dialog_bot_number_first, R.id.tv_dialog_bot_number_second)
            .sumOf { dialogRoot.findViewById<TextView>(it).text.toString().toInt() }
        dialogRoot.findViewById<EditText>(R.id.et_dialog_bot_input).setText(sum.toString())
        println("   answering $sum")
        dialogRoot.findViewById<View>(R.id.btn_dialog_bot_submit).performClick()

        // More than one row means dashboard data has arrived.
        StandIns.waitFor {
            val home = main.findViewById<RecyclerView>(R.id.rv_home)
            (home?.adapter?.itemCount ?: 0) > 1
        }
        // A few more idles with sleeps, so dialogs that come after late network answers are
        // showing before the print.
        repeat(3) { StandIns.idle(); Thread.sleep(200) }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("== Dialog over the main screen")
            printScreen(it.window!!.decorView)
        }
        println("== Main screen, Home tab")
        printScreen(main.window.decorView)
        val home = main.findViewById<RecyclerView>(R.id.rv_home)
        println("== Home tab, scrolled down row by row")
        // Position 0 is printed with the main screen; each later row is scrolled to and laid out
        // again so its holder is bound before printing.
        for (position in 1 until home.adapter!!.itemCount) {
            home.scrollToPosition(position)
            home.layout(home.left, home.top, home.right, home.bottom)
            home.findViewHolderForAdapterPosition(position)?.let { printScreen(it.itemView) }
        }
    }

    private fun printScreen(view: View, depth: Int = 0) {
        // An invisible view hides its whole subtree from the print.
        if (view.visibility != View.VISIBLE) return
        val text = when (view) {
            is Toolbar -> "[toolbar] ${view.title ?: ""}"
            is EditText -> "[input] ${view.hint ?: ""}"
            is TextView -> view.text?.toString().orEmpty()
            else -> ""
        }
        // The indent is three spaces per level, capped at seven levels (1 + 6), and line breaks
        // are flattened so each text stays on one line.
        if (text.isNotBlank()) println("   ".repeat(1 + depth.coerceAtMost(6)) + text.replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printScreen(view.getChildAt(i), depth + 1)
    }

}
