/*
 * Contract plus a default that keeps the day count in a volatile field, 0 until set, so a write is
 * seen by reads on other threads.
 */
package usecase

/** Days since install, as the app reports them through fadsSetDayFromInstall. */
interface RefreshIntervalHolder {
    fun setRefreshInterval(days: Int)
    fun getRefreshInterval(): Int
}

class DefaultRefreshIntervalHolder : RefreshIntervalHolder {
    @Volatile
    private var days = 0
    override fun setRefreshInterval(days: Int) { this.days = days }
    override fun getRefreshInterval(): Int = days
}
