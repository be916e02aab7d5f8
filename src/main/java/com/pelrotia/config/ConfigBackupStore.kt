/*
 * Keeps a root-only copy of the remote config JSON on disk through a root shell; read returns null
 * when the file is absent, blank or reading throws, and write returns whether the shell command
 * succeeded.
 */
package com.pelrotia.config

import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.Su
import com.topjohnwu.superuser.Shell

/**
 * 远程配置 JSON 的**本地镜像**（root 私有）。
 *
 * 存于 `/data/adb/pelrotia/config-snapshot.json`。
 *
 * 读写走 root shell。
 */
object ConfigBackupStore {
    private const val TAG = "KM_ConfigBackup"
    private const val DIR = "/data/adb/pelrotia"
    private const val PATH = "$DIR/config-snapshot.json"

    fun exists(): Boolean = Su.yes("test -f $PATH")

    fun read(): String? = try {
        if (!exists()) null
        else Shell.cmd("cat $PATH").exec().out.joinToString("\n").ifBlank { null }
    } catch (t: Throwable) {
        KmLog.w(TAG, "read failed", t); null
    }

    fun write(json: String): Boolean {
        if (!Su.ensureRoot()) {
            KmLog.w(TAG, "write skipped: no root"); return false
        }
        return try {
            // Base64 with NO_WRAP yields one line without single quotes, so any JSON fits inside
            // the quoted echo unescaped.
            val b64 = android.util.Base64.encodeToString(
                json.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP,
            )
            // The && chain stops at the first failing step; chmod 600 limits the file to its
            // owner.
            val r = Su.exec(
                "mkdir -p $DIR && echo '$b64' | base64 -d > $PATH && chmod 600 $PATH",
            )
            if (!r.isSuccess) KmLog.w(TAG, "write failed (exit=${r.code}): ${r.err.joinToString("; ")}")
            r.isSuccess
        } catch (t: Throwable) { KmLog.w(TAG, "write exception", t); false }
    }
}
