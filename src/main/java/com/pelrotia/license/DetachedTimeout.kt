/*
 * Runs blocking work on a two-thread IO pool that outlives its caller, and bounds only how long
 * the caller waits.
 */
package com.pelrotia.license

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** 并行度为 2 的独立 IO scope,不随调用方的协程取消 */
private val detachedIo = CoroutineScope(
    Dispatchers.IO.limitedParallelism(2) + SupervisorJob()
)

/** 在独立 scope 中执行 [block];超时返回 null 并取消该任务 */
suspend fun <T> detachedWithTimeout(timeoutMs: Long, block: () -> T): T? {
    // The scope's own SupervisorJob keeps this task alive when the caller is cancelled.
    val deferred = detachedIo.async { block() }
    val result = withTimeoutOrNull(timeoutMs) { deferred.await() }
    // A block that itself returns null looks like a timeout. Cancelling does not stop a block that
    // is already running unless the block checks for cancellation itself.
    if (result == null) deferred.cancel()
    return result
}
