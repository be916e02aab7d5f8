/*
 * Keeps the latest shortcut configs by revision, at most maxEntries (default 4), with find and
 * record synchronized on the instance.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutConfig

class KeyShortcutConfigHistory(private val maxEntries: Int = 4) {
    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    private val entries = LinkedHashMap<Long, KeyShortcutConfig>()

    @Synchronized
    fun find(revision: Long): KeyShortcutConfig? = entries[revision]

    @Synchronized
    fun record(config: KeyShortcutConfig) {
        // Removing first moves a re-recorded revision to the newest position; with 1..4 held,
        // recording 1 then 5 evicts 2.
        entries.remove(config.revision)
        entries[config.revision] = config
        // Evict the oldest revisions beyond the limit.
        while (entries.size > maxEntries) {
            entries.remove(entries.keys.first())
        }
    }
}
