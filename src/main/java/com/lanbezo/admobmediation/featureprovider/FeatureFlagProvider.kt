/*
 * Declares feature flags as numbered keys that have a default on or off state, and a provider that
 * answers per key.
 */
package com.lanbezo.admobmediation.featureprovider

/** Answers whether a module feature is on. */
interface FeatureFlagProvider {
    fun isEnabled(key: AdsFeatureKey): Boolean
    fun isFeatureDisabled(key: AdsFeatureKey): Boolean
}

/** A feature: its number and whether it is on when nothing says otherwise. */
interface AdsFeatureKey {
    val key: Int
    val isDefaultEnabled: Boolean
}
