/*
 * Callers get the two banner event priorities as plain Ints.
 */
package usecase

/** The priorities of the banner cached and request events. */
interface PrepareParamsForEventUseCase {
    fun getCachedPriority(): Int
    fun getRequestPriority(): Int
}
