package com.pelrotia.ui.aa

import java.util.LinkedHashMap

/**
 * Insertion-ordered bounded cache keyed by task id. Putting a task moves it to the newest
 * position; when over capacity, the oldest entries are evicted.
 */
class BoundedRecentPreviewStore<T : Any>(private val capacity: Int) {
    init {
        require(capacity > 0)
    }

    /**
     * accessOrder is false, so get never reorders; only put refreshes a key's position.
     */
    private val entries = LinkedHashMap<Int, T>(capacity, 0.75f, false)

    @Synchronized
    fun put(taskId: Int, value: T) {
        // Removing first moves a re-put key to the newest slot, since a plain overwrite keeps its
        // old position.
        entries.remove(taskId)
        entries[taskId] = value
        // With capacity 2, putting tasks 1, 2, 3 evicts task 1.
        while (entries.size > capacity) {
            val iterator = entries.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    @Synchronized
    fun get(taskId: Int): T? = entries[taskId]

    @Synchronized
    fun remove(taskId: Int) {
        entries.remove(taskId)
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    val size: Int
        @Synchronized get() = entries.size
}
