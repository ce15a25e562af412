// Stand-in for IronSource's IronSourceError: the IronSource SDK is not served here (see IronSource.java).
// The stand-in never fails, so no error is ever made.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
