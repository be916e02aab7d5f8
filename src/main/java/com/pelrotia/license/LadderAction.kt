/*
 * Three next steps: continue, jump to the fallback, or finish with an AuthOutcome.
 */
package com.pelrotia.license

internal sealed interface LadderAction {
    data object Continue : LadderAction
    data object JumpToFallback : LadderAction
    data class Finish(val outcome: AuthOutcome) : LadderAction
}
