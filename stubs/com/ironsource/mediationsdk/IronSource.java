// Stand-in for IronSource's LevelPlay SDK (com.ironsource.mediationsdk.IronSource): the SDK is not
// served by the package registries here and its ad servers can't be reached. Initialising succeeds,
// banners and interstitials load, and each event arrives on the main looper as the SDK's would.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class IronSource {
    private static LevelPlayInterstitialListener interstitialListener;
    private static boolean interstitialReady;

    public static void init(Context context, String appKey, InitializationListener listener) {
        post(listener::onInitializationComplete);
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /** Reports loaded to the listener the banner has once the main looper runs. */
    public static void loadBanner(IronSourceBannerLayout banner) {
        post(() -> {
            LevelPlayBannerListener listener = banner.getLevelPlayBannerListener();
            if (listener != null) listener.onAdLoaded(new AdInfo());
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        if (banner.getParent() instanceof ViewGroup) ((ViewGroup) banner.getParent()).removeView(banner);
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        post(() -> {
            interstitialReady = true;
            if (interstitialListener != null) interstitialListener.onAdReady(new AdInfo());
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Logs the show, then reports opened, shown and closed, in that order. */
    public static void showInterstitial(String placementName) {
        Log.d("IronSource", "showInterstitial " + placementName);
        post(() -> {
            if (interstitialListener == null) return;
            AdInfo adInfo = new AdInfo();
            interstitialListener.onAdOpened(adInfo);
            interstitialListener.onAdShowSucceeded(adInfo);
            interstitialListener.onAdClosed(adInfo);
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
