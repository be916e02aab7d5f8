package kotlinx.coroutines.flow.internal

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

@PublishedApi
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    // Collects the upstream flow into the given collector in the current coroutine context.
    abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // Fast path: no channel is needed when its creation is optional
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext.newCoroutineContext(context)
            // Same context: collect in the caller's coroutine, with no channel and no context
            // switch.
            if (newContext == collectContext) return flowCollect(collector)
            // The dispatcher is unchanged, so only context elements differ. That switch needs no
            // thread hop and still avoids a channel.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                return collectWithContextUndispatched(collector, newContext)
            }
        }
        // Reached when a channel is required, or when the dispatcher changes.
        return super.collect(collector) // Slow path: collect through a channel.
    }

    override suspend fun collectTo(scope: ProducerScope<T>) = flowCollect(SendingCollector(scope))

    // Runs flowCollect in newContext without dispatching, emitting back in the collector's own context.
    suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) {
        // Emissions are switched back to the collector's original context, so downstream never
        // observes newContext.
        val originalContextCollector = collector.withUndispatchedContextCollector(coroutineContext)
        return withContextUndispatched(newContext, originalContextCollector, block = { flowCollect(it) })
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
