/*
 * Normalizes network names by a case-insensitive substring match against a fixed table, then
 * optionally renames the result through a map set at runtime. Both settings are volatile and may
 * change between calls.
 */
package network

/**
 * The network key for an adapter class name or ad source name, e.g.
 * "com.google.ads.mediation.admob.AdMobAdapter" -> "admob". With mapping on (the default),
 * names from the config's "mapNetworkNames" are applied to the key.
 */
object NetworkNameResolver {
    /**
     * Order matters here: the first key contained in the name wins, and aliases such as meta map
     * to a single key.
     */
    private val known = linkedMapOf(
        "admob" to "admob", "applovin" to "applovin", "facebook" to "facebook", "meta" to "facebook",
        "inmobi" to "inmobi", "pangle" to "pangle", "fyber" to "fyber", "dtexchange" to "fyber",
        "pubmatic" to "pubmatic", "bidmachine" to "bidmachine", "unity" to "unity", "ironsource" to "ironsource",
        "vungle" to "vungle", "liftoff" to "vungle", "mintegral" to "mintegral", "yandex" to "yandex",
    )

    @Volatile
    private var mappingEnabled = true
    @Volatile
    private var names: Map<String, String> = emptyMap()

    @JvmStatic
    fun setMappingEnabled(enabled: Boolean) {
        mappingEnabled = enabled
    }

    @JvmStatic
    fun setNames(map: HashMap<String, String>?) {
        // Copies the map, so later changes to the caller's map have no effect; null clears the
        // names.
        names = HashMap(map ?: emptyMap())
    }

    @JvmStatic
    fun resolve(name: String?): String {
        if (name.isNullOrEmpty()) return ""
        val lower = name.lowercase()
        val key = known.entries.firstOrNull { lower.contains(it.key) }?.value ?: name
        // The custom map is tried with the resolved key first, then with the raw name; for
        // example, "MetaAudience" resolves to facebook, and a map of facebook to fb returns fb.
        return if (mappingEnabled) names[key] ?: names[name] ?: key else key
    }
}
