package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

object FlowEmitters {
    // FlowCollector.emit as a plain three-argument function that takes the continuation explicitly
    @Suppress("UNCHECKED_CAST")
    private val emitter =
        FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>

    /**
     * Every call returns the same cached function object; the continuation goes in as the third
     * argument.
     */
    fun getEmitter(): Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> = emitter
}
