/*
 * One shared instance carries the two waterfall labels, "main" and "extra", and get() hands it
 * out.
 */
package banner

/** The names a banner's waterfall states are reported under: the main and the extra waterfall. */
class WaterfallTypes private constructor(val main: String, val extra: String) {
    companion object {
        private val instance = WaterfallTypes("main", "extra")

        fun get(): WaterfallTypes = instance
    }
}
