// Stand-in for Crashlytics (com.crashlytics.sdk.android, Fabric repository, not served here): the crash
// reporting kit SplashActivity hands to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
