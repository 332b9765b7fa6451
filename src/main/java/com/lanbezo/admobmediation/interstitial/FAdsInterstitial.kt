package com.lanbezo.admobmediation.interstitial

/** AdMob preloading settings of one full-screen format: on/off and the preload buffer size. */
class FAdsInterstitial(val isPreloadReady: Boolean, val bufferSize: Int)
