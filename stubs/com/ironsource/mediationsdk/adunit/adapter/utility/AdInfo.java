// Stand-in for IronSource's AdInfo: the IronSource SDK is not served here (see IronSource.java).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
