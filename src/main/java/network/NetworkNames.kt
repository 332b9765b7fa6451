package network

/** Short labels for MAX network names: "Google AdMob" gives "admob", others lower-case without spaces. */
object NetworkNames {
    fun getLabel(network: String?): String = when {
        network.isNullOrEmpty() -> ""
        network.contains("AdMob", true) || network.contains("Google", true) -> "admob"
        else -> network.lowercase().replace(" ", "")
    }
}
