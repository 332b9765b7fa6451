/*
 * Keeps one running revenue total between calls in a single field.
 */
package usecase

import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.LoadListener
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

/**
 * With IS_INTERSTITIAL_REPORTING_THRESHOLD on, interstitial revenue is summed and, each time the
 * sum reaches the configured threshold, "ad_interstitial_threshold" is sent and the sum restarts.
 */
class DefaultInterstitialReportingThresholdUseCase(
    private val featureProvider: FeatureFlagProvider,
    private val params: FAdsParams,
    private val loadListener: LoadListener,
    private val listener: FAdsAdmobMediationListener?,
) : InterstitialReportingThresholdUseCase {
    private var sum = 0.0

    override fun update(revenue: String?) {
        if (!featureProvider.isEnabled(AdsFeature.IS_INTERSTITIAL_REPORTING_THRESHOLD)) return
        // A null or non-numeric revenue returns before touching the sum, so it neither adds nor
        // triggers a report.
        sum += revenue?.toDoubleOrNull() ?: return
        val threshold = params.interstitialValue
        // Example: threshold 1.0 and revenues 0.4, 0.3, 0.5 report 1.2 on the third call;
        // resetting to 0.0 drops the excess over the threshold.
        if (sum >= threshold) {
            listener?.FAdsEvent("ad_interstitial_threshold", hashMapOf("value" to sum.toString()), EventPriority.IMPORTANT.value)
            sum = 0.0
        }
    }
}
