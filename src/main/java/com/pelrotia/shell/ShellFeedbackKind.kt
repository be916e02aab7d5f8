/*
 * The kinds of outcome that controller feedback can report.
 */
package com.pelrotia.shell

/** The user-visible outcome represented by controller feedback. */
internal enum class ShellFeedbackKind {
    PERFORMED,
    FAILED,
    UNAVAILABLE,
    BUSY,
    TIMEOUT,
}
