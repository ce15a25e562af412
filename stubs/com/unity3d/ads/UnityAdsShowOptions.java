// Stand-in for Unity Ads' UnityAdsShowOptions: Unity Ads is not served here (see UnityAds.java).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
