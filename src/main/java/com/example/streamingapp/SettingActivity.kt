/*
 * Settings screen that wires each row to an action: a dark mode toggle, a privacy page, store
 * rating and app sharing. onCreate sets up the toolbar and version text, then calls each setup
 * method once. Each setup method finds its own views and attaches click listeners. A dark mode
 * change is saved through SessionManager, and restartActivity then applies the theme and
 * relaunches MainActivity in a new task.
 */
package com.example.streamingapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.applyThemeStyle
import com.google.android.material.appbar.MaterialToolbar

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val settingToolbar: MaterialToolbar = findViewById(R.id.setting_toolbar)
        val tvAppVersion: TextView = findViewById(R.id.tv_setting_app_version)

        setSupportActionBar(settingToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The version text is formatted into the value_version string resource.
        tvAppVersion.text = getString(R.string.value_version, "3.5.0")

        setDarkMode()
        setPrivacyPolicy()
        setRateUs()
        setShareApp()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setDarkMode() {
        val sessionManager = SessionManager(this@SettingActivity)
        val layout: LinearLayout = findViewById(R.id.layout_setting_dark_mode)
        val switch: SwitchCompat = findViewById(R.id.sc_setting_dark_mode)
        // Read once at setup. The row click below always saves the inverse of this stored value.
        val onDarkMode = sessionManager.getIsDarkMode()

        // Set before the listener is attached, so showing the saved value does not itself save and
        // restart.
        switch.isChecked = onDarkMode
        switch.setOnCheckedChangeListener { _, isChecked ->
            sessionManager.saveIsDarkMode(isChecked)
            restartActivity()
        }
        // Tapping the row writes the opposite of the value read at setup, then restarts like the
        // switch does.
        layout.setOnClickListener {
            sessionManager.saveIsDarkMode(!onDarkMode)
            restartActivity()
        }
    }

    private fun setPrivacyPolicy() {
        findViewById<LinearLayout>(R.id.layout_setting_privacy).setOnClickListener {
            val url = "https://streamingapp.example/privacy"
            // WebviewActivity receives the page address and screen title as the "url" and "title"
            // extras.
            startActivity(Intent(this, WebviewActivity::class.java).apply {
                putExtra("title", "Privacy & Policy")
                putExtra("url", url)
            })
        }
    }

    private fun setRateUs() {
        findViewById<LinearLayout>(R.id.layout_setting_rate_us).setOnClickListener {
            // Tries the store app's market: link first. If no app can handle it,
            // ActivityNotFoundException sends the user to the web store page for the same package
            // name.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
    }

    private fun setShareApp() {
        findViewById<LinearLayout>(R.id.layout_setting_share).setOnClickListener {
            val url = "https://play.google.com/store/apps/details?id=$packageName"
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, url)
                type = "text/plain"
            }
            // A null chooser title leaves the system share sheet with its default heading.
            startActivity(Intent.createChooser(shareIntent, null))
        }
    }

    private fun restartActivity() {
        // applyThemeStyle runs before the relaunch, so the new task starts under the saved theme.
        applyThemeStyle()
        Intent(this@SettingActivity, MainActivity::class.java).run {
            // CLEAR_TASK together with NEW_TASK drops the current task, including this screen, so
            // MainActivity becomes the only activity and is rebuilt under the new theme.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }
}
