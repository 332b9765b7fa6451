package adapters

/** The view container an ads.FAdsAdController places its ad in. */
interface FAdsContainer
