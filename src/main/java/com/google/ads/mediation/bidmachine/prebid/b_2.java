package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;

import io.bidmachine.AdsType;
import io.bidmachine.banner.BannerRequest;

final class b_2 extends a_2 implements MediationBannerAd {
    /**
     * Field initializers run after the super constructor returns, so getReporter() here sees state
     * already set up by a_2.
     */
    private final com.google.ads.mediation.bidmachine.common.delegate.b_2 delegate =
            new com.google.ads.mediation.bidmachine.common.delegate.b_2(
                    "AdMobBMBannerPrebidAd", getReporter(),
                    new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

    public b_2(MediationAdLoadCallback callback) {
        super("AdMobBMBannerPrebidAd", AdsType.Banner, callback);
    }

    @Override
    public View getView() {
        // The banner view comes from the delegate, so it is only meaningful after a load through
        // it.
        return delegate.getView();
    }

    public void load(Context context, BannerRequest bannerRequest) {
        delegate.load(context, bannerRequest);
    }

    // Forwards the untyped request as a BannerRequest
    @Override
    public void load(Context context, Object request) {
        // Any request that is not a BannerRequest throws ClassCastException here.
        load(context, (BannerRequest) request);
    }
}
