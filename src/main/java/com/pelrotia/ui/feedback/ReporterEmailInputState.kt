/*
 * Immutable snapshot of the email text, its change callback and the validation flags.
 */
package com.pelrotia.ui.feedback

data class ReporterEmailInputState(
    val value: String,
    val onValueChange: (String) -> Unit,
    val isValid: Boolean,
    val isError: Boolean,
)
