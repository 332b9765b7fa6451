/*
 * A fun interface, so any no-argument lambda converts to it.
 */
package com.lanbezo.admobmediation

/** A callback without arguments, kept per ad type by FAdsFailToShowUseCase. */
fun interface AdsFunctionCallback {
    fun invoke()
}
