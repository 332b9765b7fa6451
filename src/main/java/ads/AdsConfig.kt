/*
 * Holds the banner dynamic-delay switch and its seconds (default, minimum, maximum, step), each
 * handed out unchanged by its own getter.
 */
package ads

/** The banner "dynamicDelays" block, in seconds. */
class AdsConfig(
    private val isOn: Boolean,
    private val defaultTime: Double,
    private val minTime: Double,
    private val maxTime: Double,
    private val step: Double,
) {
    fun isDynamicShowTime(): Boolean = isOn
    fun delaySeconds(): Double = defaultTime
    fun minSeconds(): Double = minTime
    fun maxSeconds(): Double = maxTime
    fun incrementSeconds(): Double = step
}
