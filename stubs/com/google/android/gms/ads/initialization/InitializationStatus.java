/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.initialization.InitializationStatus:
 * the state of the ad network adapters after initialization (the stand-in has none).
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
