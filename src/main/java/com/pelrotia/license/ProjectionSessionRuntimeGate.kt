package com.pelrotia.license

import com.pelrotia.coreapi.KmLog

/**
 * Runtime gate over persisted session snapshots: while forced inactive,
 * callers see the persisted session as ended.
 */
class ProjectionSessionRuntimeGate {
    /**
     * Starts forced inactive, so visible() ends every snapshot until activate() succeeds.
     */
    var isForcedInactive: Boolean = true
        private set

    /** Opens the gate for an active persisted snapshot.  An inactive
     *  persisted snapshot cannot be activated. */
    fun activate(persisted: ProjectionSessionSnapshot): ProjectionSessionSnapshot? {
        // The gate state is left untouched and null is returned.
        if (!persisted.active) { KmLog.w("KM_ProjectionSession", "cannot activate an inactive projection snapshot"); return null }
        isForcedInactive = false
        return persisted
    }

    fun forceInactive(persisted: ProjectionSessionSnapshot): ProjectionSessionSnapshot {
        isForcedInactive = true
        // The epoch survives, so a later begin still counts up from it.
        return endProjectionSession(persisted)
    }

    fun visible(persisted: ProjectionSessionSnapshot): ProjectionSessionSnapshot {
        return if (isForcedInactive) endProjectionSession(persisted) else persisted
    }
}
