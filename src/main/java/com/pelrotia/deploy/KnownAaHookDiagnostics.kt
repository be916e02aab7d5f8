package com.pelrotia.deploy

/**
 * Targeted probe for a known conflicting hook on Android Auto: an AADisplay module, which LSPosed
 * loads into the same gearhead processes. Null when none is found.
 */
object KnownAaHookDiagnostics {
    fun collect(): String? {
        val aaDisplay = Su.sh("pm list packages 2>/dev/null | grep -i aadisplay | cut -d: -f2")
            .lines().filter { it.isNotBlank() }
        if (aaDisplay.isEmpty()) return null
        val lsposed = Su.yes("[ -d /data/adb/lspd ] || [ -d /data/adb/modules/zygisk_lsposed ]")
        return "AADisplay installed (${aaDisplay.joinToString()})" +
            if (lsposed) "; LSPosed present - it may hook Android Auto's display alongside this app" else "; LSPosed not found"
    }
}
