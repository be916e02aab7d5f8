/*
 * Holds a reporter email draft that takes a trimmed prefill only while it is blank and the user
 * has not edited it.
 */
package com.pelrotia.feedback

data class ReporterEmailDraft(
    val value: String,
    val userEdited: Boolean,
) {
    fun applyPrefill(candidate: String): ReporterEmailDraft =
        if (userEdited || value.isNotBlank()) this else copy(value = candidate.trim())

    /**
     * Stores the raw text untrimmed, even blank, and sets userEdited so no later prefill replaces
     * it.
     */
    fun edit(raw: String): ReporterEmailDraft = ReporterEmailDraft(raw, userEdited = true)

    companion object {
        fun initial(accountEmail: String): ReporterEmailDraft =
            ReporterEmailDraft(accountEmail.trim(), userEdited = false)
    }
}
