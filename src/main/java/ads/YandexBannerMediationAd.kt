/*
 * Adapts a Yandex BannerAdView to AdMob's MediationBannerAd interface and exposes that view as the
 * banner to display.
 */
package ads

import android.view.View

import com.google.android.gms.ads.mediation.MediationBannerAd
import com.yandex.mobile.ads.banner.BannerAdView

class YandexBannerMediationAd(
    val bannerAdView: BannerAdView
) : MediationBannerAd {

    /**
     * Returns the banner view itself.
     */
    override fun getView(): View = bannerAdView

}
