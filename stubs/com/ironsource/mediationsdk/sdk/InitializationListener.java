// Stand-in for IronSource's InitializationListener: the IronSource SDK is not served here (see IronSource.java).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
