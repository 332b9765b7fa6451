package listeners

/** Receives an ads.FAdsAdController's events. */
interface FAdsEventListener
