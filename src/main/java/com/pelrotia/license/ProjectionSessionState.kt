package com.pelrotia.license

/**
 * Pure epoch-scoped session state transitions.
 *
 * Ending a session disables its bookkeeping but keeps the epoch counter, so
 * late callbacks naming an older epoch can be recognised as stale.
 */
fun beginProjectionSession(
    previous: ProjectionSessionSnapshot,
    mode: ProductMode,
    mirrorEnabled: Boolean,
    newControlToken: String? = null,
    carStartObserved: Boolean = true,
): ProjectionSessionSnapshot =
    ProjectionSessionSnapshot(
        epoch = previous.epoch + 1,
        active = true,
        advancedAllowed = ProductShape.of(mode, mirrorEnabled).loadsAdvancedCore,
        controlToken = newControlToken,
        carStartObserved = carStartObserved,
    )

/**
 * Clearing the token and car-start flag here keeps a later begin from inheriting them.
 */
fun endProjectionSession(previous: ProjectionSessionSnapshot): ProjectionSessionSnapshot =
    ProjectionSessionSnapshot(
        epoch = previous.epoch,
        active = false,
        advancedAllowed = false,
        controlToken = null,
        carStartObserved = false,
    )

/**
 * A duplicate request that reaches an already-active runtime returns the
 * existing snapshot unchanged so its token cannot be orphaned.  Otherwise a
 * new session is begun on top of the current epoch.
 */
fun ensureProjectionSession(
    current: ProjectionSessionSnapshot,
    runtimeAlreadyActive: Boolean,
    mode: ProductMode,
    mirrorEnabled: Boolean,
    newControlToken: String,
): EnsureProjectionSessionPlan {
    // Both must hold. An active runtime with an inactive snapshot still begins a new session, and
    // newControlToken is used only on that path.
    if (runtimeAlreadyActive && current.active) {
        return EnsureProjectionSessionPlan(current, false)
    }
    // Begins from current's epoch plus one, so epoch 4 becomes 5. carStartObserved starts false
    // until a start is seen.
    return EnsureProjectionSessionPlan(
        beginProjectionSession(current, mode, mirrorEnabled, newControlToken,
            carStartObserved = false),
        true,
    )
}

/**
 * A stop-session call may name the epoch it is ending; it only targets the
 * current session if it names no epoch or the current one.
 */
fun endTargetsCurrentSession(namedEpoch: Long?, currentEpoch: Long): Boolean =
    namedEpoch == null || namedEpoch == currentEpoch

/** Classifies a session snapshot read at a checkpoint; a missing snapshot
 *  means the provider could not be reached. */
fun judgeSessionStart(snapshot: ProjectionSessionSnapshot?): SessionStartVerdict = when {
    // Order matters. Null is checked first, and HEALTHY is checked before the plain active case
    // because both require active.
    snapshot == null -> SessionStartVerdict.PROVIDER_UNREACHABLE
    snapshot.active && snapshot.carStartObserved -> SessionStartVerdict.HEALTHY
    // Active without an observed car start.
    snapshot.active -> SessionStartVerdict.ATTACHMENT_RECOVERED
    else -> SessionStartVerdict.NO_VISIBLE_SESSION
}

/**
 * One checkpoint's contribution to the report, shown once per change: a
 * repeat of the previous report, or a pending/yet report following its
 * confirmed counterpart, yields NONE.
 */
fun sessionStartReport(
    previous: SessionStartReport?,
    verdict: SessionStartVerdict,
    checkpoint: SessionStartCheckpoint,
): SessionStartReport {
    // Only the attach-side verdicts depend on the checkpoint. The mapping never yields NONE.
    val candidate = when (verdict) {
        SessionStartVerdict.PROVIDER_UNREACHABLE -> SessionStartReport.PROVIDER_UNREACHABLE
        SessionStartVerdict.HEALTHY -> SessionStartReport.HEALTHY
        SessionStartVerdict.ATTACHMENT_RECOVERED -> when (checkpoint) {
            SessionStartCheckpoint.FACET_ATTACHED -> SessionStartReport.ATTACHMENT_RECOVERY_PENDING
            SessionStartCheckpoint.PROJECTION_RUNNING -> SessionStartReport.ATTACHMENT_RECOVERY_CONFIRMED
        }
        SessionStartVerdict.NO_VISIBLE_SESSION -> when (checkpoint) {
            SessionStartCheckpoint.FACET_ATTACHED -> SessionStartReport.NO_SESSION_YET
            SessionStartCheckpoint.PROJECTION_RUNNING -> SessionStartReport.NO_SESSION_CONFIRMED
        }
    }
    // A confirmed report is not downgraded back to its earlier-checkpoint form.
    val stalePlainMiss =
        previous == SessionStartReport.NO_SESSION_CONFIRMED &&
            candidate == SessionStartReport.NO_SESSION_YET
    // Only the immediately previous report is compared, so PENDING after HEALTHY is still shown.
    val stalePendingMiss =
        previous == SessionStartReport.ATTACHMENT_RECOVERY_CONFIRMED &&
            candidate == SessionStartReport.ATTACHMENT_RECOVERY_PENDING
    // A null previous never matches, so the first candidate is always shown. HEALTHY followed by
    // HEALTHY gives NONE.
    return if (candidate == previous || stalePlainMiss || stalePendingMiss) {
        SessionStartReport.NONE
    } else {
        candidate
    }
}

/** True when a boot identity is known and differs from the one last
 *  requested, so a refork is requested once per boot. */
fun shouldRequestDegradedCoreRefork(lastRequestedBootId: String?, currentBootId: String?): Boolean =
    currentBootId != null && lastRequestedBootId != currentBootId
