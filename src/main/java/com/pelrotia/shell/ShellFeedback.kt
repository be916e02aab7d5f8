/*
 * Maps each feedback kind to its string resource. Because the when is exhaustive, a new kind will
 * not compile until it is given a resource here.
 */
package com.pelrotia.shell

import androidx.annotation.StringRes
import com.pelrotia.R

@StringRes
internal fun shellFeedbackResource(kind: ShellFeedbackKind): Int = when (kind) {
    ShellFeedbackKind.PERFORMED -> R.string.cmd_feedback_performed
    ShellFeedbackKind.FAILED -> R.string.cmd_feedback_failed
    ShellFeedbackKind.UNAVAILABLE -> R.string.cmd_feedback_unavailable
    ShellFeedbackKind.BUSY -> R.string.cmd_feedback_busy
    ShellFeedbackKind.TIMEOUT -> R.string.cmd_feedback_timeout
}
