/*
 * Fetches the given endpoint on the repository's dispatcher when collected and emits only a
 * non-null fetchEnvelope result.
 */
package unnamed

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

internal fun stateFetchFlow(
    repository: ConsentRemoteDataSource,
    endpoint: String
) = flow {
    withContext(repository.dispatcher) {
        fetchEnvelope {
            repository.apiService.fetch(endpoint).execute()
        }
    }?.also {
        emit(it)
    }
}
