// Stand-in for Unity Ads' IUnityAdsInitializationListener: Unity Ads is not served here (see UnityAds.java).
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
