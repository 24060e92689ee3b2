package certificate.plugin

/** Outcome of an activity started for a result. */
enum class SignResult {
    SUCCESS,
    CANCELED,
    UNKNOWN
}

fun interface ResultCallback {
    fun onResult(result: SignResult)
}
