/*
 * Maps one on/off log switch onto the differing logging APIs of several network SDKs, with one
 * object per SDK.
 */
package sdkbridge

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.pubmatic.sdk.common.OpenWrapSDK
import com.unity3d.ads.UnityAds

/** Unity Ads' debug mode. */
object SdkLogBridge {
    fun setLogEnabled(enabled: Boolean) {
        UnityAds.setDebugMode(enabled)
    }
}

/** IronSource's logger level: 0 logs everything, 4 only errors. */
object AdapterLogBridge {
    fun setLogEnabled(enabled: Boolean) {
        IronSourceLoggerManager.getLogger().setDebugLevel(if (enabled) 0 else 4)
    }
}

/** PubMatic OpenWrap's log level. */
object NetworkLogBridge {
    fun setLogEnabled(enabled: Boolean) {
        // Off silences OpenWrap completely, whereas the IronSource bridge still keeps errors when
        // logging is off.
        OpenWrapSDK.setLogLevel(if (enabled) OpenWrapSDK.LogLevel.All else OpenWrapSDK.LogLevel.Off)
    }
}

/** AppLovin's verbose logging, which needs the activity's context; no activity, no change. */
object ActivityLogBridge {
    fun setLogEnabled(activity: Activity?, enabled: Boolean) {
        activity ?: return
        AppLovinSdk.getInstance(activity).settings.setVerboseLogging(enabled)
    }
}
