/*
 * Parses and writes the driving-state config JSON. decode requires schema version 1 and a
 * non-negative revision. It reads the optional onParked and onDriving actions through
 * KeyShortcutCodec, validates them, and then rejects any action that isVehicleStateAction refuses.
 * Any exception thrown along the way becomes Result.Invalid carrying its message. encode assembles
 * the string by hand and leaves out absent actions.
 */
package com.pelrotia.coreapi.input

import org.json.JSONObject

/**
 * Round-trips [DrivingStateConfig] with JSONObject, using [KeyShortcutCodec]
 * for the actions.
 */
object DrivingStateCodec {
    /** A config with no rule at all. */
    const val DEFAULT_JSON = """{"schemaVersion":1,"revision":0,"rule":{}}"""

    /** The only schema version [decode] accepts. */
    const val SCHEMA_VERSION = 1

    /**
     * A missing key and an explicit JSON null both give null, meaning no action for that state.
     */
    private fun JSONObject.optAction(name: String): KeyShortcutAction? =
        if (has(name) && !isNull(name)) KeyShortcutCodec.decodeAction(getJSONObject(name)) else null

    /** Rejects an action that a vehicle-state trigger cannot run. */
    private fun KeyShortcutAction?.requireStandalone() {
        // An absent action is allowed, so null passes.
        if (this == null || this.isVehicleStateAction()) return
        throw IllegalArgumentException("this action cannot be triggered by a vehicle state")
    }

    fun decode(raw: String?): Result {
        if (raw.isNullOrBlank()) return Result.Invalid("json is empty")
        return try {
            val o = JSONObject(raw)
            val schemaVersion = o.getInt("schemaVersion")
            if (schemaVersion != SCHEMA_VERSION) throw IllegalStateException("unsupported schema $schemaVersion")
            val revision = o.getLong("revision")
            if (revision < 0) throw IllegalStateException("revision must be non-negative")
            val rule = o.getJSONObject("rule")
            val triggerRule = DrivingStateRule(
                onParked = rule.optAction("onParked"),
                onDriving = rule.optAction("onDriving"),
            )
            // These validations run before the standalone checks below, so an action that fails
            // both reports the validation error.
            triggerRule.onParked?.let { KeyShortcutCodec.validateAction(it) }
            triggerRule.onDriving?.let { KeyShortcutCodec.validateAction(it) }
            // Only actions a vehicle-state trigger can run are accepted.
            triggerRule.onParked.requireStandalone()
            triggerRule.onDriving.requireStandalone()
            Result.Valid(DrivingStateConfig(schemaVersion, revision, triggerRule))
        } catch (t: Throwable) {
            // Missing keys, wrong value types and the checks above all end up here instead of
            // propagating; a null message falls back to this text.
            Result.Invalid(t.message ?: "malformed driving-state json")
        }
    }

    fun encode(config: DrivingStateConfig): String {
        val ruleParts = buildList {
            config.rule.onParked?.let { add("\"onParked\":${KeyShortcutCodec.encodeAction(it)}") }
            config.rule.onDriving?.let { add("\"onDriving\":${KeyShortcutCodec.encodeAction(it)}") }
        }.joinToString(",")
        // With only onParked set, this gives
        // {"schemaVersion":1,"revision":N,"rule":{"onParked":...}}. With neither action and
        // revision 0, it matches DEFAULT_JSON.
        return "{\"schemaVersion\":${DrivingStateConfig.SCHEMA_VERSION},\"revision\":${config.revision},\"rule\":{$ruleParts}}"
    }

    sealed interface Result {
        data class Valid(val value: DrivingStateConfig) : Result
        data class Invalid(val reason: String) : Result
    }
}
