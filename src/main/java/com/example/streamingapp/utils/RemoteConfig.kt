/*
 * Starts an asynchronous fetch-and-activate of Firebase Remote Config. Its completion listener
 * reads every value by key and passes them to SessionManager's two save calls, app settings first
 * and ad settings second. Nothing is returned to the caller. Other code sees the new values only
 * by reading SessionManager after the listener has run.
 */
package com.example.streamingapp.utils

import android.content.Context
import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Fetches the remote config and, once it is active, saves the app and ad settings into
 * SessionManager under the same key names the remote config uses. A failed fetch keeps what was
 * saved before.
 */
fun setFirebaseRemoteConfig(context: Context) {
    val remoteConfig = Firebase.remoteConfig
    // The listener runs on the main thread after the task ends. It checks only for success, not
    // the task's Boolean result, so the values are saved again even when nothing new was
    // activated.
    remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
        if (!task.isSuccessful) {
            Log.d("Remote Config", "Fetch failed")
            return@addOnCompleteListener
        }
        // Inside with, the bare getString, getBoolean and getLong calls go to remoteConfig. A key
        // with neither a fetched nor a default value comes back as the library's static default:
        // empty string, false or 0.
        with(remoteConfig) {
            val sessionManager = SessionManager(context)
            // Integer settings are read as Long and narrowed with toInt, which keeps only the low
            // 32 bits: a remote value of 4294967297 would be saved as 1.
            sessionManager.saveAppConfig(
                appBaseUrl = getString("app_base_url"),
                maintenance = getBoolean("is_maintenance"),
                latestVersion = getLong("latest_version").toInt(),
                reportEmail = getString("report_email"),
                exitMessage = getString("exit_message"),
                ratingMessage = getString("rating_message"),
                instagramUrl = getString("instagram_url"),
                telegramUrl = getString("telegram_url"),
                donationUrl = getString("donation_url"),
                showImage = getBoolean("show_image"),
                movieId = getString("movie_id"),
                marqueeInfoText = getString("marquee_info_text"),
                marqueeInfoUrl = getString("marquee_info_url"),
                joinCommunityUrl = getString("join_community_url"),
                bannedAccountsUrl = getString("banned_accounts_url"),
                videoAuthToken = getString("video_auth_token"),
            )
            sessionManager.saveAdConfig(
                adProvider = getString("ad_provider"),
                adStatus = getBoolean("ad_status_enable"),
                adInterstitialInterval = getLong("ad_interstitial_interval").toInt(),
                unityAppId = getString("unity_app_id"),
                unityBannerId = getString("unity_banner_id"),
                unityInterstitialId = getString("unity_interstitial_id"),
                ironSourceAppKey = getString("ironsource_app_key"),
                ironSourceBannerId = getString("ironsource_banner_id"),
                ironSourceInterstitialId = getString("ironsource_interstitial_id"),
                maxBannerId = getString("max_banner_id"),
                maxInterstitialId = getString("max_interstitial_id"),
                maxNativeSmallId = getString("max_native_small_id"),
                maxNativeInterval = getLong("max_native_interval").toInt(),
            )
        }
    }
}
