/*
 * Writes and reads handoff provenance and relay authority as long Intent extras. It also turns an
 * input snapshot into provenance. Each reader returns null when any of its extras is absent.
 */
package com.pelrotia.ui.aa.focus

import android.content.Intent
import com.pelrotia.coreapi.ui.ProjectionFocusAuthority
import com.pelrotia.coreapi.ui.ProjectionFocusHandoffProvenance
import com.pelrotia.ui.aa.ProjectionInputSnapshot

internal fun Intent.putFocusHandoffProvenance(
    provenance: ProjectionFocusHandoffProvenance,
): Intent =
    apply {
        putExtra("focus_input_session", provenance.inputSession)
        putExtra("focus_input_category_epoch", provenance.categoryEpoch)
        putExtra("focus_input_generation", provenance.generation)
    }

internal fun Intent.focusHandoffProvenanceOrNull(): ProjectionFocusHandoffProvenance? {
    // All three keys must be present. A present value of the wrong type reads as Long.MIN_VALUE
    // and then fails the check below.
    if (!hasExtra("focus_input_session") ||
        !hasExtra("focus_input_category_epoch") ||
        !hasExtra("focus_input_generation")
    ) {
        return null
    }
    return ProjectionFocusHandoffProvenance(
        getLongExtra(
            "focus_input_session",
            Long.MIN_VALUE,
        ),
        getLongExtra(
            "focus_input_category_epoch",
            Long.MIN_VALUE,
        ),
        getLongExtra(
            "focus_input_generation",
            Long.MIN_VALUE,
        ),
    ).takeIf {
        // Any negative field rejects the whole provenance. For example, session 4, epoch 0 and
        // generation -1 give null.
        it.inputSession >= 0 && it.categoryEpoch >= 0 && it.generation >= 0
    }
}

internal fun Intent.putProjectionFocusAuthority(
    authority: ProjectionFocusAuthority,
): Intent =
    apply {
        putExtra("focus_relay_instance_id", authority.relayInstanceId)
        putExtra("focus_relay_generation", authority.relayGeneration)
    }

internal fun Intent.projectionFocusAuthorityOrNull(): ProjectionFocusAuthority? {
    if (!hasExtra("focus_relay_instance_id") ||
        !hasExtra("focus_relay_generation")
    ) {
        return null
    }
    val generation = getLongExtra(
        "focus_relay_generation",
        Long.MIN_VALUE,
    )
    // Only the generation is range-checked here. The instance id is used as read, with
    // Long.MIN_VALUE as its default.
    if (generation < 0) return null
    return ProjectionFocusAuthority(
        relayInstanceId = getLongExtra(
            "focus_relay_instance_id",
            Long.MIN_VALUE,
        ),
        relayGeneration = generation,
    )
}

internal fun ProjectionInputSnapshot.toFocusHandoffProvenance(): ProjectionFocusHandoffProvenance =
    ProjectionFocusHandoffProvenance(
        inputSession = session,
        categoryEpoch = categoryEpoch,
        generation = generation,
    )
