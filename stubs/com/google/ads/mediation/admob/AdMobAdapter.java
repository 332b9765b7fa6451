// Stand-in for the Google Mobile Ads SDK: the AdMob adapter class, used as the key of network extras bundles.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
