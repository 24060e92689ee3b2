package app.signing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow

/** Scope of the signer's jobs; on Android's main thread, where Flutter takes the replies. */
class SignerScope : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.Main
}

// Hands each emitted result to onSuccess or onError
suspend fun <T> Flow<Result<T>>.collect(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) =
    collect { it.fold(onSuccess, onError) }
