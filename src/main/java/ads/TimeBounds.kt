/*
 * Fixed millisecond limits for the dynamic banner show time: 5000 and 60000.
 */
package ads

/** The fixed range (ms) the dynamic banner show time moves in. */
object TimeBounds {
    fun min(): Long = 5_000L
    fun max(): Long = 60_000L
}
