// Stand-in for IronSource's ISBannerSize: the IronSource SDK is not served here (see IronSource.java).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();

    private ISBannerSize() {
    }
}
