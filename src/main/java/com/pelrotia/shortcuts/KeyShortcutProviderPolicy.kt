/*
 * Maps a provider call to an access verdict using only the caller UID, method name, token match
 * and session state, checked in a fixed order. Unknown methods are denied first. The app's own UID
 * gets a small method set. Any UID other than gearheadUid is denied. That UID gets its own method
 * set, where the token and session flags choose between ALLOW, STALE_SESSION and NO_SESSION.
 */
package com.pelrotia.shortcuts

import com.pelrotia.coreapi.input.KeyShortcutContract

/** Sans android.os.Binder : décide l'accès à partir de l'UID appelant, de la méthode et de l'état de session. */
class KeyShortcutProviderPolicy(
    private val selfUid: Int,
    private val gearheadUid: Int,
) {
    fun decide(
        callingUid: Int,
        method: String,
        tokenMatches: Boolean,
        sessionLive: Boolean,
    ): KeyShortcutAccess =
        when {
            method !in KeyShortcutContract.ALL_METHODS -> KeyShortcutAccess.DENY
            // This is checked before gearheadUid, so if both UIDs were equal, this branch would
            // decide.
            callingUid == selfUid ->
                when (method) {
                    "get_state",
                    "begin_learning",
                    "cancel_learning",
                    "register_projection_control",
                    -> KeyShortcutAccess.ALLOW
                    else -> KeyShortcutAccess.DENY
                }
            callingUid != gearheadUid -> KeyShortcutAccess.DENY
            method !in
                setOf(
                    "get_state",
                    "report_learned_key",
                    "dispatch_action",
                    "dispatch_raw_key",
                    "report_feedback",
                    "ack_revision",
                ) -> KeyShortcutAccess.DENY
            // The token is only consulted for the gearhead UID, for example: dispatch_action with
            // a non-matching token and a live session gives STALE_SESSION.
            tokenMatches -> KeyShortcutAccess.ALLOW
            sessionLive -> KeyShortcutAccess.STALE_SESSION
            else -> KeyShortcutAccess.NO_SESSION
        }
}
