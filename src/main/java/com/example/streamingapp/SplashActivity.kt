/*
 * Launch screen that holds the system splash while it starts a push topic subscription and ad SDK
 * setup, then opens MainActivity after 3 seconds. Ad setup reads its flags and keys through
 * SessionManager's config getters. A Timer schedules the routing, and onDestroy cancels it.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.applovin.sdk.AppLovinSdk
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.applyThemeStyle
import com.example.streamingapp.utils.setFirebaseRemoteConfig
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ironsource.mediationsdk.IronSource
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate for the androidx splash to take
        // effect.
        val splashScreen: SplashScreen = this.installSplashScreen()
        applyThemeStyle()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        sessionManager = SessionManager(this@SplashActivity)
        // The condition is always true, so the system splash stays drawn until this activity is
        // replaced.
        splashScreen.setKeepOnScreenCondition { true }

        setFirebaseRemoteConfig(this@SplashActivity)
        fcmSubscribeToTopic()
        // IronSource starts only when the ad_provider config matches exactly. AppLovin is checked
        // separately below.
        if (sessionManager.getConfigString("ad_provider") == "ironsource_mediation") {
            initIronSourceAds()
        }
        initApplovinMax()
        // The task runs on the Timer's own background thread after 3000 ms.
        timer.schedule(object : TimerTask() {
            override fun run() = routeToNextActivity()
        }, 3000)
    }

    /** A splash left early, or rebuilt on rotation, routes no more. */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    private fun routeToNextActivity() {
        Intent(this, MainActivity::class.java).run {
            // Inside run, intent resolves to the activity's launch intent, so any extras it
            // carried are forwarded to MainActivity.
            intent.extras?.let { putExtras(it) }
            // Finishing removes the splash, so Back from MainActivity does not return to it.
            startActivity(this); finish()
        }
    }

    private fun fcmSubscribeToTopic() {
        Firebase.messaging.subscribeToTopic("info").addOnCompleteListener { task ->
            val msg = if (task.isSuccessful) "Subscribed" else "Subscribe failed"
            Log.d("FCM Subscribe", msg)
        }
    }

    private fun initIronSourceAds() {
        // Without a configured app key, IronSource is not initialised.
        sessionManager.getConfigString("ironsource_app_key")?.let {
            IronSource.init(this@SplashActivity, it) {
                Log.d("IRONSOURCE INIT", "SUCCESS")
            }
        }
    }

    private fun initApplovinMax() {
        // The mediation provider is set before initializeSdk, and only when the ad_status_enable
        // config is true.
        if (sessionManager.getConfigBoolean("ad_status_enable")) {
            AppLovinSdk.getInstance(this@SplashActivity).mediationProvider = "max"
            AppLovinSdk.initializeSdk(this@SplashActivity) {}
        }
    }
}
