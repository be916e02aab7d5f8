/*
 * Shared string keys for the projection focus broadcast: the launcher package, two action names,
 * the intent extra keys and a sender permission. Sender and receiver must agree on these exact
 * values, so renaming any constant breaks the exchange with code built against the old string. The
 * relay and input extras carry the ids, epochs and generations that the authority and provenance
 * data classes hold.
 */
package com.pelrotia.coreapi.ui

object ProjectionFocusContract {
    const val LAUNCHER_PACKAGE = "com.pelrotia.launcher"
    const val ACTION = "com.pelrotia.action.PROJECTION_FOCUS"
    const val ACTION_AUTHORITY_CHANGED =
        "com.pelrotia.action.PROJECTION_FOCUS_AUTHORITY_CHANGED"

    const val EXTRA_BAR_HAS_FOCUS = "bar_has_focus"
    const val EXTRA_FOCUS_ACCENT = "focus_accent"
    const val EXTRA_NAVIGATION_EVENT_ELAPSED_REALTIME_NANOS =
        "navigation_event_elapsed_realtime_nanos"
    const val EXTRA_RELAY_INSTANCE_ID = "focus_relay_instance_id"
    const val EXTRA_RELAY_GENERATION = "focus_relay_generation"
    const val EXTRA_RELAY_SESSION_EPOCH = "focus_relay_session_epoch"
    const val EXTRA_INPUT_SESSION = "focus_input_session"
    const val EXTRA_INPUT_CATEGORY_EPOCH = "focus_input_category_epoch"
    const val EXTRA_INPUT_GENERATION = "focus_input_generation"
    const val EXTRA_STATE_REPLAY = "focus_state_replay"

    const val SYSTEM_AUTHORITY_SENDER_PERMISSION =
        "android.permission.MANAGE_ACTIVITY_TASKS"
}
