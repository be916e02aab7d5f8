/*
 * Keeps a reporter email string and a user-edited flag across recomposition and saved state,
 * checks the email's format, and draws it as a single-line outlined field.
 * rememberReporterEmailInput owns both values. It sends each keystroke and each new initial email
 * through ReporterEmailDraft and stores back the resulting value and userEdited.
 * ReporterEmailField only renders the returned state and reports text changes through its
 * callback.
 */
package com.pelrotia.ui.feedback

import android.util.Patterns
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pelrotia.R
import com.pelrotia.feedback.ReporterEmailDraft

@Composable
fun rememberReporterEmailInput(initialEmail: String): ReporterEmailInputState {
    // This is seeded once from ReporterEmailDraft.initial. Because of rememberSaveable, edits
    // survive recomposition instead of being reseeded.
    var email by rememberSaveable {
        mutableStateOf(ReporterEmailDraft.initial(initialEmail).value)
    }
    var userEdited by rememberSaveable { mutableStateOf(false) }

    // Re-applies the prefill whenever the initial email changes.
    LaunchedEffect(initialEmail) {
        // The effect also runs on first composition, and it writes back both fields from the
        // draft.
        val next = ReporterEmailDraft(email, userEdited).applyPrefill(initialEmail)
        email = next.value
        userEdited = next.userEdited
    }

    // Blank text counts as invalid but is not flagged as an error. For example, "" gives isValid
    // false and isError false, while "a@" gives isValid false and isError true.
    val isValid = email.isNotBlank() &&
        Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    return ReporterEmailInputState(
        value = email,
        onValueChange = { value ->
            val next = ReporterEmailDraft(email, userEdited).edit(value)
            email = next.value
            userEdited = next.userEdited
        },
        isValid = isValid,
        isError = email.isNotBlank() && !isValid,
    )
}

@Composable
fun ReporterEmailField(
    state: ReporterEmailInputState,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = state.onValueChange,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        label = { Text(stringResource(R.string.feedback_email_label)) },
        supportingText = if (state.isError) {
            { Text(stringResource(R.string.feedback_email_invalid)) }
        } else {
            null
        },
        isError = state.isError,
        modifier = modifier.fillMaxWidth(),
    )
}
