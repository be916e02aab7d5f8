/*
 * Keeps one current consumer by weak reference and forwards source updates to it under one lock.
 * beginSession retires a different earlier consumer, resets the source to UNDECIDED and pushes
 * that value to the new consumer.
 */
package com.pelrotia.ui.aa.focus

import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

internal object ProjectionFocusSessionBridge {
    private var consumerRef = WeakReference<ProjectionFocusSourceConsumer?>(null)
    private var source = ProjectionFocusSource.UNDECIDED

    @Synchronized
    @JvmStatic
    fun beginSession(consumer: ProjectionFocusSourceConsumer) {
        // The same consumer beginning again is not superseded; its source is only reset.
        consumerRef.get()?.takeIf { it !== consumer }?.onSessionSuperseded()
        source = ProjectionFocusSource.UNDECIDED
        consumerRef = WeakReference(consumer)
        consumer.updateSource(source)
    }

    @Synchronized
    @JvmStatic
    fun endSession(consumer: ProjectionFocusSourceConsumer) {
        // The identity check stops a stale session that ends late from detaching a newer one.
        if (consumerRef.get() === consumer) consumerRef.clear()
    }

    @Synchronized
    @JvmStatic
    fun updateSource(next: ProjectionFocusSource) {
        source = next
        consumerRef.get()?.updateSource(next)
    }

    @Synchronized
    internal fun resetForTest() {
        source = ProjectionFocusSource.UNDECIDED
        consumerRef.clear()
    }
}
