/*
 * Turns the first answer of a state flow into local state plus exactly one of the two callbacks.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Waits for the state answer, keeps its HTML, base URL and status in the local repository and
 * reports success, or reports the server's problem (code 1) or a missing answer (code 2).
 */
internal object StateCollector {
    suspend operator fun invoke(
        viewModel: ConsentViewModel,
        state: Flow<Envelope<StateResponse>>,
        context: Context,
        successListener: () -> Unit,
        failureListener: (FormError) -> Unit
    ) {
        // Only the first emission is used; an empty flow gives null, which leads to code 2.
        val envelope = state.firstOrNull()
        val data = envelope?.data
        val problem = envelope?.problem
        when {
            data != null -> with(viewModel.stateLocalRepository) {
                setBaseUrl(data.baseUrl)
                setHtmlContent(data.html)
                // A missing status leaves the stored status untouched instead of overwriting it.
                data.status?.let { setConsentStatus(it) }
                successListener()
            }
            // detail is preferred; without it the title is used, and a null title becomes the text
            // "null" through toString.
            problem != null -> failureListener(FormError(1, problem.detail ?: problem.title.toString()))
            else -> failureListener(FormError(2, "No answer from the consent server"))
        }
    }
}
