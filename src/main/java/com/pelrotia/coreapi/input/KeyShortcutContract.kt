/*
 * Fixed strings that both ends of the key-shortcut call interface must share: nine method names,
 * the keys for values carried with a call, result strings, and the authority built from an
 * application id. Nothing here is checked at compile time across the two ends, so changing any
 * string breaks a caller still using the old one.
 */
package com.pelrotia.coreapi.input

object KeyShortcutContract {
    const val METHOD_GET_STATE = "get_state"
    const val METHOD_BEGIN_LEARNING = "begin_learning"
    const val METHOD_CANCEL_LEARNING = "cancel_learning"
    const val METHOD_REPORT_LEARNED_KEY = "report_learned_key"
    const val METHOD_DISPATCH_ACTION = "dispatch_action"
    const val METHOD_DISPATCH_RAW_KEY = "dispatch_raw_key"
    const val METHOD_REPORT_FEEDBACK = "report_feedback"
    const val METHOD_ACK_REVISION = "ack_revision"
    const val METHOD_REGISTER_PROJECTION_CONTROL = "register_projection_control"

    const val PATH_STATE = "state"
    const val EXTRA_LEARNING_ACTIVE = "learning_active"
    const val EXTRA_CONFIG_JSON = "config_json"
    const val EXTRA_EXISTING_RULE = "existing_rule"
    const val EXTRA_LEARNING_RESULT = "learning_result"
    const val EXTRA_KEY_CODE = "key_code"
    const val EXTRA_KEY_ACTION = "key_action"
    const val EXTRA_EVENT_TIME = "event_time"
    const val EXTRA_DOWN_TIME = "down_time"
    const val EXTRA_META_STATE = "meta_state"
    const val EXTRA_GESTURE = "gesture"
    const val EXTRA_RESULT = "result"
    const val EXTRA_NONCE = "nonce"
    const val EXTRA_CONTROL_TOKEN = "control_token"
    const val EXTRA_REVISION = "revision"
    /**
     * Shares its exact text with METHOD_ACK_REVISION; one is used as a method name and this one as
     * a value key.
     */
    const val EXTRA_ACK_REVISION = "ack_revision"
    const val EXTRA_EXPIRY_ELAPSED = "expiry_elapsed"
    const val EXTRA_PROJECTION_BINDER = "projection_binder"

    /**
     * Result values are compared by exact string, so these must match on both ends, including
     * case.
     */
    const val RESULT_ACCEPTED = "accepted"
    const val RESULT_TIMEOUT = "timeout"
    const val RESULT_BUSY = "busy"
    const val RESULT_REJECTED = "rejected"
    const val RESULT_UNAVAILABLE = "unavailable"
    const val RESULT_STALE = "stale"
    const val RESULT_FAILED = "failed"

    const val AUTHORITY_SUFFIX = ".key-shortcuts"
    /**
     * Lists each METHOD_ constant above, nine in all; a new method name is missing from this set
     * unless it is added here too.
     */
    val ALL_METHODS = setOf(
        METHOD_GET_STATE,
        METHOD_BEGIN_LEARNING,
        METHOD_CANCEL_LEARNING,
        METHOD_REPORT_LEARNED_KEY,
        METHOD_DISPATCH_ACTION,
        METHOD_DISPATCH_RAW_KEY,
        METHOD_REPORT_FEEDBACK,
        METHOD_ACK_REVISION,
        METHOD_REGISTER_PROJECTION_CONTROL,
    )

    /**
     * Plain concatenation with no check or separator, so "a.b" gives "a.b.key-shortcuts" and an
     * empty id gives just the suffix.
     */
    fun authority(applicationId: String): String = applicationId + AUTHORITY_SUFFIX
}
