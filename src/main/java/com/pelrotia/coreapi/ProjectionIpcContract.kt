/*
 * Shared string keys for the projection control contract; the sending and receiving sides must use
 * identical values.
 */
package com.pelrotia.coreapi

/**
 * Constants for the projection control contract: broadcast actions, intent extras,
 * and session bundle keys.
 */
object ProjectionIpcContract {
    const val METHOD_GET = "get"
    const val METHOD_REQUEST_PROJECTION_HOST_REBIND = "request_projection_host_rebind"

    const val ACTION_SCREEN_CONTROL = "com.pelrotia.action.SCREEN_CONTROL"
    const val ACTION_PROJECTION_UI_STATE = "com.pelrotia.action.PROJECTION_UI_STATE"
    const val ACTION_PROJECTION_CONTENT_READY = "com.pelrotia.action.PROJECTION_CONTENT_READY"
    const val ACTION_PROJECTION_HOST_REBIND = "com.pelrotia.action.PROJECTION_HOST_REBIND"

    const val EXTRA_ACTION = "com.pelrotia.extra.ACTION"
    const val EXTRA_CONTROL_TOKEN = "com.pelrotia.extra.CONTROL_TOKEN"
    /**
     * Unlike the namespaced extras above, this key and the ones below are bare names with no
     * package prefix.
     */
    const val EXTRA_REQUEST_INITIAL_FOCUS = "request_initial_focus"

    /**
     * The session token key differs from EXTRA_CONTROL_TOKEN, so the two keys are not
     * interchangeable.
     */
    const val SESSION_EXTRA_CONTROL_TOKEN = "control_token"
    const val SESSION_EXTRA_PROJECTION_HOST_REBIND_ACCEPTED = "projection_host_rebind_accepted"

    const val EXTRA_RECENTS_OPEN = "recents_open"
}
