package com.pelrotia.engine

import java.io.Closeable

/**
 * Holds at most one value whose owner can die (a Binder). [link] arms a death callback for a value
 * and returns the handle that disarms it; removing a value always closes its link. A death clears
 * the value only while it is still the current one, and then hands it to [release].
 */
class DeathTrackedSlot<T : Any>(
    private val link: (T, () -> Unit) -> Closeable,
    private val isAlive: (T) -> Boolean,
    private val sameOwner: (T, T) -> Boolean = { left, right -> left === right },
    private val release: (T) -> Unit = {},
) {
    private class Entry<T>(val value: T) {
        var link: Closeable? = null
    }

    private val lock = Any()
    private var entry: Entry<T>? = null

    /** The current value, or null; a value found dead is dropped and released here. */
    fun current(): T? {
        val dead = synchronized(lock) {
            val current = entry ?: return null
            if (isAlive(current.value)) return current.value
            entry = null
            current
        }
        dead.link?.let { runCatching { it.close() } }
        release(dead.value)
        return null
    }

    /** Installs [value] only when the slot is empty; linking a dead value throws. */
    fun installIfEmpty(value: T): Boolean {
        if (current() != null) return false
        synchronized(lock) {
            if (entry != null) return false
            val installed = Entry(value)
            installed.link = link(value) { onDeath(installed) }
            entry = installed
            return true
        }
    }

    /** Replaces the current value with [value]; false (slot unchanged) when [value] is already dead. */
    fun replace(value: T): Boolean {
        if (!isAlive(value)) return false
        val replacement = Entry(value)
        replacement.link = runCatching { link(value) { onDeath(replacement) } }.getOrElse { return false }
        val previous = synchronized(lock) {
            entry.also { entry = replacement }
        }
        previous?.link?.let { runCatching { it.close() } }
        return true
    }

    /** Empties the slot; true when it held a value. */
    fun clear(): Boolean {
        val removed = synchronized(lock) { entry.also { entry = null } } ?: return false
        removed.link?.let { runCatching { it.close() } }
        return true
    }

    /** Empties the slot only while it holds [expected]'s owner; false when another value is current. */
    fun clear(expected: T): Boolean {
        val removed = synchronized(lock) {
            val current = entry ?: return false
            if (!sameOwner(current.value, expected)) return false
            entry = null
            current
        }
        removed.link?.let { runCatching { it.close() } }
        return true
    }

    private fun onDeath(dead: Entry<T>) {
        val removed = synchronized(lock) {
            if (entry !== dead) return
            entry = null
            true
        }
        if (removed) {
            dead.link?.let { runCatching { it.close() } }
            release(dead.value)
        }
    }
}
