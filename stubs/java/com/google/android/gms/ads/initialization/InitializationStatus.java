// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of the Google Mobile Ads SDK
// (play-services-ads); the app reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
