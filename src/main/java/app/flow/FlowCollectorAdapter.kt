package app.flow

import app.coroutines.ThreadContextKeys
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector implementation that emits values in a specific coroutine context.
 *
 * @param collector Target collector to receive values.
 * @property context Context in which values are emitted.
 */
internal class FlowCollectorAdapter(
    collector: FlowCollector<Any?>,
    private val context: CoroutineContext
): FlowCollector<Any?> {
    /**
     * Computed once per adapter, so every emit reuses the same key.
     */
    private val contextKey: Any = ThreadContextKeys.threadContextKey(context)

    /**
     * Built once and reused for every emit.
     */
    private val collectBlock: suspend (Any?) -> Unit = { value ->
        collector.emit(value)
    }

    override suspend fun emit(value: Any?) {
        emitInContext(context, value, contextKey, collectBlock)
    }
}
