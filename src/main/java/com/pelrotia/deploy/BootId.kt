/*
 * Reads the kernel's boot id for this boot; null when unreadable or empty.
 */
package com.pelrotia.deploy

import java.io.File

internal fun currentBootId(): String? =
    runCatching {
        File("/proc/sys/kernel/random/boot_id").readText().trim().ifEmpty { null }
    }.getOrNull()
