/*
 * start begins timing and may schedule the callback, onInitialized ends the timing, and isEnabled
 * exposes the feature check.
 */
package usecase

import com.google.android.gms.ads.initialization.InitializationStatus

/**
 * A time limit on SDK initialization: with IS_CUSTOM_TIMEOUT_INIT on, start runs its callback
 * once the configured timeout passes, so the module does not wait on a slow SDK.
 */
interface CustomTimeoutInitUseCase {
    fun start(onTimeout: Runnable)
    fun isEnabled(): Boolean
    fun onInitialized(status: InitializationStatus?)
}
