/*
 * Three empty classes, plus StateRequestUseCase, which on invoke passes its data source and
 * endpoint to stateFetchFlow and returns its result.
 */
package unnamed

class ConsentStateUseCase

class RegistrationConsentRequestUseCase

class ResetConsentUseCase

/**
 * Fetches the consent state from the given endpoint of the consent server.
 */
class StateRequestUseCase(private val repository: ConsentRemoteDataSource, private val endpoint: String) {
    operator fun invoke() = stateFetchFlow(repository, endpoint)
}
