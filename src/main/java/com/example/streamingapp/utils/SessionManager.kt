/*
 * Keeps session and configuration values in one private SharedPreferences file. Each save method
 * opens an editor, writes its keys and calls apply, so the change is visible in memory at once and
 * reaches disk in the background. Getters read back with fixed defaults. Configuration keys are
 * string literals written by saveAppConfig and saveAdConfig, and callers must pass the same
 * strings to the getConfig methods. getConfigBoolean also checks the bot-detection flag, so its
 * result depends on saveIsBotDetected having stored false.
 */
package com.example.streamingapp.utils

import android.content.Context
import android.content.SharedPreferences
import com.example.streamingapp.R

class SessionManager(
    context: Context,
) {

    /**
     * The file name comes from the app_name string resource, so changing that string switches to a
     * different, empty preferences file.
     */
    private val _pref: SharedPreferences = context.getSharedPreferences(
        context.getString(R.string.app_name),
        Context.MODE_PRIVATE,
    )

    /**
     * To store bearer token in shared preferences
     */
    fun saveBearerToken(token: String) {
        val editor = _pref.edit()
        editor.putString(BEARER_TOKEN, token)
        // apply returns no success result; a later getBearerToken in the same process already sees
        // the new token.
        editor.apply()
    }

    /**
     * Save the status of the app theme the user is using
     * @param dark true if you're using dark mode, false otherwise
     */
    fun saveIsDarkMode(dark: Boolean) {
        val editor = _pref.edit()
        editor.putBoolean(THEME_DARK_MODE, dark)
        editor.apply()
    }

    fun saveIsBotDetected(bot: Boolean) {
        val editor = _pref.edit()
        editor.putBoolean(BOT_DETECTED, bot)
        editor.apply()
    }

    /**
     * Returns null when no token was ever saved, or after removeBearerToken.
     */
    fun getBearerToken(): String? = _pref.getString(BEARER_TOKEN, null)

    fun getIsDarkMode(): Boolean = _pref.getBoolean(THEME_DARK_MODE, false)

    /**
     * Defaults to true, so until false is stored, getConfigBoolean returns false for
     * ad_status_enable and show_image.
     */
    fun getBotDetected(): Boolean = _pref.getBoolean(BOT_DETECTED, true)

    /**
     * To remove bearer token from shared preferences
     */
    fun removeBearerToken() {
        val editor = _pref.edit()
        editor.remove(BEARER_TOKEN)
        editor.apply()
    }

    /**
     * Save app configuration to a storage
     */
    fun saveAppConfig(
        appBaseUrl: String,
        maintenance: Boolean,
        latestVersion: Int,
        reportEmail: String,
        exitMessage: String,
        ratingMessage: String,
        instagramUrl: String,
        telegramUrl: String,
        donationUrl: String,
        showImage: Boolean,
        movieId: String,
        marqueeInfoText: String,
        marqueeInfoUrl: String,
        joinCommunityUrl: String,
        bannedAccountsUrl: String,
        videoAuthToken: String,
    ) {
        // All sixteen values share one editor and one apply, so they are committed together rather
        // than key by key.
        val editor = _pref.edit()
        editor.putString("app_base_url", appBaseUrl)
        editor.putBoolean("is_maintenance", maintenance)
        editor.putInt("latest_version", latestVersion)
        editor.putString("report_email", reportEmail)
        editor.putString("exit_message", exitMessage)
        editor.putString("rating_message", ratingMessage)
        editor.putString("instagram_url", instagramUrl)
        editor.putString("telegram_url", telegramUrl)
        editor.putString("donation_url", donationUrl)
        editor.putBoolean("show_image", showImage)
        editor.putString("movie_id", movieId)
        editor.putString("marquee_info_text", marqueeInfoText)
        editor.putString("marquee_info_url", marqueeInfoUrl)
        editor.putString("join_community_url", joinCommunityUrl)
        editor.putString("banned_accounts_url", bannedAccountsUrl)
        editor.putString("video_auth_token", videoAuthToken)
        editor.apply()
    }

    /**
     * Save ad configuration to a storage
     */
    fun saveAdConfig(
        adProvider: String,
        adStatus: Boolean,
        adInterstitialInterval: Int,
        unityAppId: String,
        unityBannerId: String,
        unityInterstitialId: String,
        ironSourceAppKey: String,
        ironSourceBannerId: String,
        ironSourceInterstitialId: String,
        maxBannerId: String,
        maxInterstitialId: String,
        maxNativeSmallId: String,
        maxNativeInterval: Int,
    ) {
        // Same single-commit pattern as saveAppConfig; the literal keys below are what
        // getConfigString, getConfigInt and getConfigBoolean expect.
        val editor = _pref.edit()
        editor.putString("ad_provider", adProvider)
        editor.putBoolean("ad_status_enable", adStatus)
        editor.putInt("ad_interstitial_interval", adInterstitialInterval)
        editor.putString("unity_app_id", unityAppId)
        editor.putString("unity_banner_id", unityBannerId)
        editor.putString("unity_interstitial_id", unityInterstitialId)
        editor.putString("ironsource_app_key", ironSourceAppKey)
        editor.putString("ironsource_banner_id", ironSourceBannerId)
        editor.putString("ironsource_interstitial_id", ironSourceInterstitialId)
        editor.putString("max_banner_id", maxBannerId)
        editor.putString("max_interstitial_id", maxInterstitialId)
        editor.putString("max_native_small_id", maxNativeSmallId)
        editor.putInt("max_native_interval", maxNativeInterval)
        editor.apply()
    }

    /**
     * Get the ad interstitial interval from the Shared Preference
     */
    fun getAdsInterstitialInterval(): Int {
        // Falls back to 3 when saveAdConfig has not run yet.
        return _pref.getInt("ad_interstitial_interval", 3)
    }

    /**
     * A method to retrieve a certain configuration from storage
     */
    fun getConfigString(config: String): String? {
        // Returns null for an unknown or misspelled key; a key stored as another type, such as
        // latest_version, makes SharedPreferences throw ClassCastException.
        return _pref.getString(config, null)
    }

    fun getConfigInt(config: String): Int {
        // Returns 0 for an absent key, for example max_native_interval before saveAdConfig runs.
        return _pref.getInt(config, 0)
    }

    fun getConfigBoolean(config: String): Boolean {
        // Example: ad_status_enable is stored as true, but the bot flag was never saved and
        // defaults to true, so true && !true yields false. After saveIsBotDetected(false), the
        // result becomes true.
        return if (config == "ad_status_enable" || config == "show_image") {
            /**
             * For "ad_status_enable" and "show_image", the stored value only counts while no bot
             * has been detected.
             */
            _pref.getBoolean(config, false) && !getBotDetected()
        } else {
            _pref.getBoolean(config, false)
        }
    }

    companion object {
        /**
         * These strings are storage keys, so renaming one leaves values saved under the old name
         * unreachable.
         */
        const val BEARER_TOKEN = "bearer_token"
        const val THEME_DARK_MODE = "theme_dark_mode"
        const val BOT_DETECTED = "bot_detected"
    }
}
