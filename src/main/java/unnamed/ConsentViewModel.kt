/*
 * Starts a consent request, answering at once from cached state or else launching a state fetch
 * that is handed to StateCollector.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

class ConsentViewModel(
    val stateUseCase: ConsentStateUseCase,
    val stateLocalRepository: ConsentLocalRepository,
    val stateRequestUseCase: StateRequestUseCase,
    val registrationConsentRequestUseCase: RegistrationConsentRequestUseCase,
    val resetUseCase: ResetConsentUseCase,
    val dispatcher: CoroutineDispatcher
) : ViewModel() {

    fun requestConsent(context: Context, successListener: () -> Unit, failureListener: (FormError) -> Unit) {
        // Status 2 together with cached HTML skips the network. If no HTML is cached, the request
        // is made even at status 2.
        if (stateLocalRepository.consentStatus() == 2 && stateLocalRepository.getHtmlContent() != null) {
            successListener.invoke()
        } else {
            val useCase = stateRequestUseCase.invoke()
            // Runs on the injected dispatcher and is cancelled when the view model is cleared.
            viewModelScope.launch(dispatcher) { StateCollector(this@ConsentViewModel, useCase, context, successListener, failureListener) }
        }
    }

}
