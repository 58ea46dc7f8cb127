package c5

/**
 * A check whose answer comes later: [producer] is handed the function that takes the answer.
 * a(onSuccess, onError) starts the check; an exception thrown while producing or delivering
 * the answer goes to onError.
 */
class a_1<T>(private val producer: ((T) -> Unit) -> Unit) {
    fun a(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): a_0 {
        val check = a_0()
        try {
            producer { answer ->
                if (!check.dropped) {
                    try {
                        onSuccess(answer)
                    } catch (e: Exception) {
                        onError(e)
                    }
                }
            }
        } catch (e: Exception) {
            // Once the check is dropped, an exception is swallowed and not reported.
            if (!check.dropped) {
                onError(e)
            }
        }
        return check
    }
}
