/*
 * Launches fire-and-forget coroutines in GlobalScope, on Dispatchers.IO or on the main-looper
 * dispatcher, and both share one handler that logs uncaught exceptions.
 */
package com.pelrotia

import com.pelrotia.coreapi.KmLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val kmMain: CoroutineDispatcher get() = KmMainDispatcher

/**
 * This handler only logs, so the failed Job is never retried.
 */
private val kmCoroutineGuard =
    CoroutineExceptionHandler { _, e -> KmLog.e("KM_Coroutine", "uncaught exception in km coroutine", e) }

fun runIO(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.IO + kmCoroutineGuard, block = block)

fun runMain(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(kmMain + kmCoroutineGuard, block = block)
