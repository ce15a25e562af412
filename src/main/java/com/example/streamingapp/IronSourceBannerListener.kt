/*
 * A debug trace of the LevelPlay banner lifecycle in which each callback writes one Log.d line and
 * does nothing else, so a subclass loses nothing when it overrides one.
 */
package com.example.streamingapp

import android.util.Log
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

/**
 * Logs every ironSource banner event under [tag]; open so a screen can override single events.
 */
open class IronSourceBannerListener(private val tag: String) : LevelPlayBannerListener {
    override fun onAdLoaded(adInfo: AdInfo?) { Log.d(tag, "onAdLoaded") }
    /**
     * The error goes in through its string form, and a null error prints as "null".
     */
    override fun onAdLoadFailed(error: IronSourceError?) { Log.d(tag, "onAdLoadFailed: $error") }
    override fun onAdClicked(adInfo: AdInfo?) { Log.d(tag, "onAdClicked") }
    override fun onAdLeftApplication(adInfo: AdInfo?) { Log.d(tag, "onAdLeftApplication") }
    override fun onAdScreenPresented(adInfo: AdInfo?) { Log.d(tag, "onAdScreenPresented") }
    override fun onAdScreenDismissed(adInfo: AdInfo?) { Log.d(tag, "onAdScreenDismissed") }
}
