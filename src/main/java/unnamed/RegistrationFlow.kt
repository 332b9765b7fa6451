/*
 * Builds a cold flow that, when collected, sends a registration request on the repository's
 * dispatcher. It emits the result only when fetchEnvelope returns non-null and otherwise completes
 * empty.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.state.remote.Store
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal fun registrationFlow(
    repository: ConsentRemoteDataSource,
    context: Context,
    appToken: String,
    registrationRequest: RegistrationRequest
) = flow {
    withContext(repository.dispatcher) {
        fetchEnvelope {
            repository.apiService.register(
                registrationId = repository.registrationIdProvider(),
                deviceInfo = DeviceInfoProvider.getInstallSource(context),
                appToken = appToken,
                serial = synchronized(PlatformStoreProvider.lock) {
                    // Falls back to Google Play when no store has been set
                    if (PlatformStoreProvider.store == null) {
                        PlatformStoreProvider.store = Store.GOOGLE
                    }
                    // Setting the default also stores it for later readers. The second elvis is
                    // needed because a mutable property of another object cannot be smart-cast.
                    PlatformStoreProvider.store ?: Store.GOOGLE
                }.value(),
                request = registrationRequest
            ).execute()
        }
    }?.also {
        emit(it)
    }
}
