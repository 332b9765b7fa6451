/*
 * Two internal singletons: one asks the package manager for the installer of this app, the other
 * holds a nullable store next to a lock object.
 */
package unnamed

import android.content.Context
import android.os.Build
import com.dalmelio.xcmp.data.state.remote.Store

internal object DeviceInfoProvider {
    /**
     * The package name of the store that installed the app, or null when unknown.
     */
    fun getInstallSource(context: Context): String? = runCatching {
        // getInstallSourceInfo exists from API 30, where getInstallerPackageName is deprecated;
        // any exception, such as NameNotFoundException, becomes null through runCatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
}

internal object PlatformStoreProvider {
    val lock = Any()
    var store: Store? = null
}
