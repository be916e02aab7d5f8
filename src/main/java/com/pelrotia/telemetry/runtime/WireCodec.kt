/*
 * Builds a UTF-8 JSON request body for a batch of pending events by hand, appending everything to
 * one StringBuilder. encodeBatch writes the envelope and loops over the events. event writes each
 * event's fields and takes the app, session and process fields from the shared RuntimeEnv, so
 * every event in a batch carries the same values for those fields. environment and properties add
 * nested objects chosen by event type. Every string value goes through str for escaping, and
 * nullable values become an unquoted null.
 */
package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.EnvironmentSnapshot
import com.pelrotia.telemetry.contract.ProductEvent

internal object WireCodec {

    fun encodeBatch(deviceFp: String, droppedCount: Long, events: List<PendingEvent>, env: RuntimeEnv): ByteArray {
        // The capacity is only a presizing guess of 512 chars per event plus 128 for the envelope;
        // longer output just makes the builder grow.
        val sb = StringBuilder(512 * events.size + 128)
        sb.append("{\"protocol_version\":1,\"device_fp\":"); str(sb, deviceFp)
        sb.append(",\"dropped_count\":").append(droppedCount)
        sb.append(",\"events\":[")
        for (i in events.indices) {
            // A comma is written before every element except the first, so an empty list produces
            // "events":[].
            if (i > 0) sb.append(',')
            event(sb, events[i], env)
        }
        sb.append("]}")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun event(sb: StringBuilder, e: PendingEvent, env: RuntimeEnv) {
        // Every event needs an eventId before encoding; a null id throws IllegalStateException,
        // which aborts the whole batch.
        val id = e.eventId ?: error("eventId not assigned")
        sb.append("{\"event_id\":"); str(sb, id)
        sb.append(",\"schema_version\":").append(e.event.schemaVersion)
        sb.append(",\"name\":"); str(sb, e.event.name)
        sb.append(",\"app_version_name\":"); str(sb, env.appVersionName)
        sb.append(",\"app_version_code\":").append(env.appVersionCode)
        sb.append(",\"occurred_at\":").append(e.occurredAt)
        sb.append(",\"elapsed_realtime_ms\":").append(e.elapsedRealtimeMs)
        sb.append(",\"boot_session_id\":"); strOrNull(sb, env.bootSessionId)
        sb.append(",\"app_session_id\":"); str(sb, env.appSessionId)
        sb.append(",\"client_seq\":").append(e.clientSeq)
        sb.append(",\"process_role\":"); str(sb, env.processRole)
        sb.append(",\"process_instance_id\":"); str(sb, env.processInstanceId)
        sb.append(",\"account_id_at_event\":null")
        val ev = e.event
        sb.append(",\"session_id\":"); strOrNull(sb, ev.sessionId)
        sb.append(",\"operation_id\":"); strOrNull(sb, ev.operationId)
        sb.append(",\"outcome\":"); strOrNull(sb, ev.outcome)
        sb.append(",\"reason_code\":"); strOrNull(sb, ev.reasonCode)
        // A null durationMs appends the text null, giving an unquoted JSON null; a number is also
        // appended unquoted.
        sb.append(",\"duration_ms\":").append(ev.durationMs ?: "null")
        sb.append(",\"environment\":")
        // Only HealthSnapshotCompleted events carry an environment object; every other event type
        // gets null.
        if (ev is ProductEvent.HealthSnapshotCompleted) environment(sb, ev.environment) else sb.append("null")
        sb.append(",\"properties\":"); properties(sb, ev)
        sb.append('}')
    }

    private fun environment(sb: StringBuilder, s: EnvironmentSnapshot) {
        sb.append("{\"schema_version\":").append(s.schemaVersion)
        kv(sb, "root_manager", s.rootManager)
        kvOrNull(sb, "root_version", s.rootVersion)
        kv(sb, "zygisk_state", s.zygiskState)
        kvOrNull(sb, "runtime_id", s.runtimeId)
        kvOrNull(sb, "runtime_version", s.runtimeVersion)
        kv(sb, "android_release", s.androidRelease)
        sb.append(",\"sdk\":").append(s.sdk)
        kv(sb, "manufacturer", s.manufacturer)
        kv(sb, "model", s.model)
        kv(sb, "rom", s.rom)
        kvOrNull(sb, "aa_version_name", s.aaVersionName)
        // Nullable numbers and booleans are appended unquoted with null spelled out, so an
        // aaVersionCode of 42 writes 42 and a missing one writes null.
        sb.append(",\"aa_version_code\":").append(s.aaVersionCode?.toString() ?: "null")
        sb.append(",\"gms_present\":").append(s.gmsPresent)
        kvOrNull(sb, "gms_version", s.gmsVersion)
        kvOrNull(sb, "launcher_package", s.launcherPackage)
        kvOrNull(sb, "launcher_version_name", s.launcherVersionName)
        sb.append(",\"launcher_version_code\":").append(s.launcherVersionCode?.toString() ?: "null")
        sb.append(",\"module_deployed\":").append(s.moduleDeployed)
        sb.append(",\"module_injected\":").append(s.moduleInjected)
        kvOrNull(sb, "module_version", s.moduleVersion)
        kvOrNull(sb, "module_fp_current", s.moduleFpCurrent)
        kvOrNull(sb, "module_fp_deployed", s.moduleFpDeployed)
        kvOrNull(sb, "module_fp_running", s.moduleFpRunning)
        kvOrNull(sb, "inject_fp_current", s.injectFpCurrent)
        kvOrNull(sb, "inject_fp_running", s.injectFpRunning)
        sb.append(",\"core_key_present\":").append(s.coreKeyPresent)
        sb.append(",\"core_loadable\":").append(s.coreLoadable?.toString() ?: "null")
        kvOrNull(sb, "core_cached_version", s.coreCachedVersion)
        kv(sb, "mirror_state", s.mirrorState)
        sb.append(",\"account_action_required\":").append(s.accountActionRequired)
        sb.append('}')
    }

    private fun properties(sb: StringBuilder, ev: ProductEvent) {
        // Each branch emits a JSON object. Unlisted event types, and RebootObserved without a
        // previous id, get {} rather than null, so properties is never null.
        when (ev) {
            is ProductEvent.SetupOperationStarted -> { sb.append("{\"action\":"); str(sb, ev.action); sb.append('}') }
            is ProductEvent.SetupOperationCompleted -> {
                sb.append("{\"action\":"); str(sb, ev.action)
                val failedStep = ev.failedStep
                if (failedStep != null) { sb.append(",\"failed_step\":"); str(sb, failedStep) }
                sb.append('}')
            }
            is ProductEvent.RebootObserved -> {
                val previousBootSessionId = ev.previousBootSessionId
                if (previousBootSessionId != null) {
                    sb.append("{\"previous_boot_session_id\":"); str(sb, previousBootSessionId); sb.append('}')
                } else sb.append("{}")
            }
            is ProductEvent.ProjectionSessionEnded -> { sb.append("{\"end_reason\":"); str(sb, ev.endReasonWire); sb.append('}') }
            else -> sb.append("{}")
        }
    }

    /**
     * kv and kvOrNull start with a comma, so they only work after a field has already been
     * written; environment writes schema_version first for that reason. Keys are appended without
     * escaping.
     */
    private fun kv(sb: StringBuilder, k: String, v: String) { sb.append(",\""); sb.append(k); sb.append("\":"); str(sb, v) }
    private fun kvOrNull(sb: StringBuilder, k: String, v: String?) { sb.append(",\""); sb.append(k); sb.append("\":"); strOrNull(sb, v) }

    private fun strOrNull(sb: StringBuilder, s: String?) = if (s == null) sb.append("null") else str(sb, s)

    private val HEX = "0123456789abcdef".toCharArray()
    private fun str(sb: StringBuilder, s: String) {
        sb.append('"')
        for (idx in s.indices) {
            val c = s[idx]
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c.code < 0x20 -> {
                    sb.append("\\u")
                    val v = c.code
                    for (sh in intArrayOf(12, 8, 4, 0)) sb.append(HEX[v shr sh and 0xF])
                }
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }
}
