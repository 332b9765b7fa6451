/*
 * Single-method contract; revenue arrives as text and may be null.
 */
package usecase

/** Adds up interstitial revenue; update takes the revenue of one impression. */
interface InterstitialReportingThresholdUseCase {
    fun update(revenue: String?)
}
