/*
 * Decides whether the running gearhead must be restarted for a new product shape, and carries out
 * one settle pass on that decision. decideGearheadRefresh turns the marker comparison, the pending
 * flag, the advanced-core wish, the session state and the trigger into a GearheadRefresh.
 * settleWith first decides, then calls restart only for the two RESTART decisions, and then
 * reports the outcome through persist. The marker is written only once the shape has truly
 * settled, and every deferral or failed restart sets the pending flag instead.
 */
package com.pelrotia.license

/**
 * The gearhead refresh policy, pure so the branch table can be tested without a device.
 */
fun decideGearheadRefresh(
    lastSettled: String?,
    current: String,
    refreshPending: Boolean,
    advancedWanted: Boolean,
    projectionSessionActive: Boolean,
    carSessionLive: () -> Boolean,
    trigger: ShapeTrigger = ShapeTrigger.BACKGROUND_RECONCILE,
): GearheadRefresh {
    // A user account action that changed the shape restarts right away, even over a live session.
    if (trigger == ShapeTrigger.USER_ACCOUNT_ACTION && lastSettled != null && lastSettled != current) {
        // Example: lastSettled "full|mirror=on" and current "basic:X|mirror=on" restarts here
        // without checking advancedWanted, so a downgrade also re-forks; a null lastSettled falls
        // through to the rules below.
        return if (projectionSessionActive) GearheadRefresh.RESTART_NOW_CUTTING_SESSION
        else GearheadRefresh.RESTART_NOW
    }
    // With the advanced core not wanted, even a pending flag or a changed marker yields NONE.
    if (!advancedWanted) return GearheadRefresh.NONE
    // A pending refresh, a missing marker or a changed shape needs a restart, deferred while in use.
    if (refreshPending || lastSettled == null || lastSettled != current) {
        // The projection check comes first, so carSessionLive is called only when no projection
        // adapter is attached.
        return when {
            projectionSessionActive -> GearheadRefresh.DEFER_SESSION_ACTIVE
            carSessionLive() -> GearheadRefresh.DEFER_CAR_CONNECTED
            else -> GearheadRefresh.RESTART_NOW
        }
    }
    // Reached only with no pending flag and a marker equal to the current shape.
    return GearheadRefresh.NONE
}

/**
 * One settle over injected dependencies: decide first, then restart if needed, then record the
 * marker and pending flag through [persist].
 */
fun settleWith(
        inputs: ShapeSettleInputs,
        carSessionLive: () -> Boolean,
        restart: () -> GearheadRestartAttempt,
        persist: (ShapeBookkeeping) -> Unit,
        note: (warn: Boolean, message: String) -> Unit,
): GearheadRefresh {
    val decision = decideGearheadRefresh(
            inputs.lastSettled,
            inputs.current,
            inputs.refreshPending,
            inputs.advancedWanted,
            inputs.projectionSessionActive,
            carSessionLive,
            inputs.trigger
    )
    when (decision) {
        GearheadRefresh.NONE ->
            if (inputs.lastSettled != inputs.current) {
                note(false, "gearhead shape marker settled at ${inputs.current} (nothing to re-fork)")
                // A null pending leaves any existing pending flag as it is.
                persist(ShapeBookkeeping(marker = inputs.current, pending = null))
            }
        GearheadRefresh.DEFER_SESSION_ACTIVE -> {
            note(false,
                "gearhead refresh deferred because one of our projection adapters is still attached " +
                    "(shape=${inputs.current}); the running gearhead still carries the old product shape")
            // A null marker keeps the old one, so the next pass still sees a changed shape and
            // retries.
            persist(ShapeBookkeeping(marker = null, pending = true))
        }
        GearheadRefresh.DEFER_CAR_CONNECTED -> {
            note(false,
                "gearhead refresh deferred because the head unit is still connected (shape=" +
                    "${inputs.current}); the running gearhead still carries the old product shape")
            persist(ShapeBookkeeping(marker = null, pending = true))
        }
        GearheadRefresh.RESTART_NOW, GearheadRefresh.RESTART_NOW_CUTTING_SESSION -> {
            note(false,
                "product shape needs a gearhead re-fork: ${inputs.lastSettled ?: "<unknown>"} -> " +
                    "${inputs.current} (pending=${inputs.refreshPending}); force-stopping gearhead" +
                    (if (decision == GearheadRefresh.RESTART_NOW_CUTTING_SESSION)
                         " — the user's own account action, so the projection in progress ends and " +
                             "re-forks under the new shape" else ""))
            when (restart()) {
                GearheadRestartAttempt.RESTARTED -> {
                    note(false, "gearhead shape marker settled at ${inputs.current}")
                    // Writing the new marker and clearing the pending flag together ends the retry
                    // loop.
                    persist(ShapeBookkeeping(marker = inputs.current, pending = false))
                }
                GearheadRestartAttempt.FAILED -> {
                    note(true,
                        "gearhead refresh NOT settled: marker left at ${inputs.lastSettled ?: "<unset>"} " +
                            "and the pending flag kept, so every later license reload and car disconnect retries it")
                    persist(ShapeBookkeeping(marker = null, pending = true))
                }
                GearheadRestartAttempt.SESSION_BECAME_ACTIVE -> {
                    note(false,
                        "gearhead refresh deferred because a projection session became active before the restart boundary was reserved")
                    persist(ShapeBookkeeping(marker = null, pending = true))
                    // Returning a deferral instead of the RESTART decision keeps settleBlocking
                    // from announcing a reconnect.
                    return GearheadRefresh.DEFER_SESSION_ACTIVE
                }
            }
        }
    }
    // Here the returned decision is the one decideGearheadRefresh made, whether the restart ran,
    // failed or was not needed.
    return decision
}
