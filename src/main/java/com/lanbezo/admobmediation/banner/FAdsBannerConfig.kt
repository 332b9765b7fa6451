package com.lanbezo.admobmediation.banner

/**
 * The banner "manualDelays" block: timer refresh on or off, and two views (a standby banner
 * preloading behind the shown one). Together they pick the banner controller.
 */
class FAdsBannerConfig(val isTimerRefresh: Boolean, val isTwoViews: Boolean)
