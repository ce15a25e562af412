// Stand-in for Unity Ads' UnityBannerSize: Unity Ads is not served here (see com/unity3d/ads/UnityAds.java).
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
