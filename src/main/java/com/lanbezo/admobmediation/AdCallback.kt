/*
 * Being a fun interface, it accepts Kotlin lambdas directly.
 */
package com.lanbezo.admobmediation

/** A one-value callback, e.g. the request builder once a bid is added, or a blocked network. */
fun interface AdCallback<T> {
    fun invoke(value: T)
}
