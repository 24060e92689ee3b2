/*
 * Starts a suspend block directly in the calling thread, with no dispatcher in between.
 * runUndispatched installs the completion's thread context for the synchronous start and reports
 * the outcome to the completion. runAndSend drives a ScopeCoroutine's completion state and returns
 * its final value or throws its failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Starts the block in the current thread, within the completion's context, without dispatching.
internal fun <R, T> (suspend (R) -> T).runUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // The probed continuation is the one both started and resumed, so every outcome reaches the
    // completion through it.
    val cont = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // The thread context is restored in finally even when the block throws, so the caller's
        // thread state is left unchanged.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        cont.resumeWithException(e)
        return
    }
    // A suspended block resumes the continuation itself later, so resuming here would complete it
    // twice.
    if (result !== COROUTINE_SUSPENDED) cont.resume(result as T)
}

// Runs the block in the scope coroutine and returns its final state, or COROUTINE_SUSPENDED while it is still running.
internal fun <T, R> ScopeCoroutine<T>.runAndSend(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result !== COROUTINE_SUSPENDED) {
        // While child jobs are unfinished this returns COMPLETING_WAITING_CHILDREN, and the caller
        // sees COROUTINE_SUSPENDED until the children end.
        val offer = makeCompletingOnce(result)
        if (offer !== COMPLETING_WAITING_CHILDREN) {
            // A failed final state rethrows its cause; any other state is unboxed into the plain
            // value.
            return if (offer is CompletedExceptionally) throw offer.cause
            else offer.unboxState()
        }
    }
    return COROUTINE_SUSPENDED
}
