/*
 * Translates a Yandex ad request error into AdMob's request error code with one when over the
 * error's code. Invalid request, network error and no fill map one to one, and a null error or any
 * other code becomes the internal error.
 */
package app.mediation.adapters

import com.google.android.gms.ads.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

/**
 * Maps a Yandex load error code to the AdMob error code of the same meaning.
 */
class AdErrorCodeMapper {

    /**
     * The AdMob code for [adRequestError]; no error or an unknown code is an internal error.
     */
    fun getErrorCode(adRequestError: AdRequestError?): Int = when (adRequestError?.code) {
        AdRequestError.Code.INVALID_REQUEST -> AdRequest.ERROR_CODE_INVALID_REQUEST
        AdRequestError.Code.NETWORK_ERROR -> AdRequest.ERROR_CODE_NETWORK_ERROR
        AdRequestError.Code.NO_FILL -> AdRequest.ERROR_CODE_NO_FILL
        else -> AdRequest.ERROR_CODE_INTERNAL_ERROR
    }
}
