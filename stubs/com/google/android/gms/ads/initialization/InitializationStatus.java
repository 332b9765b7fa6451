// Stand-in for the Google Mobile Ads SDK: the result of initialization (no adapter statuses).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
