package app.mediation.adapters

import com.google.android.gms.ads.AdError
import com.yandex.mobile.ads.common.AdRequestError

/**
 * Mapper class for converting Yandex errors to AdMob errors
 */
class AdErrorMapper {

    val codeMapper = AdErrorCodeMapper()

    /**
     * Convert a Yandex error to an AdMob error
     */
    fun convertAdError(adError: com.yandex.mobile.ads.common.AdError): AdError {
        // Null is passed for the code because a general Yandex AdError carries no request error to
        // map.
        return AdError(
            codeMapper.getErrorCode(null),
            adError.description,
            "com.yandex.mobile.ads",
        )
    }

    /**
     * Convert a Yandex request error to an AdMob error
     */
    fun convertRequestError(yandexError: AdRequestError?): AdError {
        return if (yandexError != null) {
            AdError(
                codeMapper.getErrorCode(yandexError),
                yandexError.description,
                "com.yandex.mobile.ads",
            )
        } else {
            // Without a Yandex error, code 1 with a generic message is reported under the same
            // Yandex domain.
            AdError(
                1,
                "Failed to load ad",
                "com.yandex.mobile.ads",
                null
            )
        }
    }
}
