/*
 * A fun interface, so a lambda can supply the ad unit id.
 */
package container

/** Supplies the ad unit a banner view should load next. */
fun interface AdUnitProvider {
    fun getAdUnitId(): String
}
