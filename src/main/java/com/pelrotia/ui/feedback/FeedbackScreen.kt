/*
 * Renders a scrollable feedback form whose field values live in remembered Compose state, and
 * passes the assembled report to the shared FeedbackSubmitter object when the button is pressed.
 * The submitter's submitting flow feeds back into the screen to disable the button and switch its
 * label while a send is running. The result callback shows a toast for each outcome and, only on
 * Ok, calls onSubmitted, guarded by a flag that the dispose effect clears.
 */
package com.pelrotia.ui.feedback

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrotia.R
import com.pelrotia.feedback.FeedbackRepository
import com.pelrotia.feedback.FeedbackSubmitter
import java.util.concurrent.atomic.AtomicBoolean

// Feedback form: a bug / enhancement type selector, a title, a description, an optional
// reporter email and a diagnostics note. Submitting goes through FeedbackSubmitter.
@Composable
fun FeedbackScreen(
    modifier: Modifier = Modifier,
    reporterEmail: String,
    onSubmitted: () -> Unit,
) {
    val context = LocalContext.current
    // Indexes both types and typeValues, so those two lists must keep the same length and order;
    // the default 0 picks the problem label and sends "bug".
    var typeIndex by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Its isError feeds canSubmit and its value is what is sent as email, so the email field
    // cannot submit an invalid address.
    val emailState = rememberReporterEmailInput(reporterEmail)
    // Drives the submit button's enabled state and label.
    val submitting by FeedbackSubmitter.submitting.collectAsStateWithLifecycle()
    // Cleared when the screen leaves composition, so a late result does not navigate.
    val submitAlive = remember { AtomicBoolean(true) }
    // Keyed on Unit, so it is set up once per entry into composition and its onDispose runs once
    // when the screen leaves, after which submitAlive stays false.
    DisposableEffect(Unit) {
        onDispose { submitAlive.set(false) }
    }
    // Sending needs a non-blank title and description, a blank or valid email input and no
    // submission already in flight.
    val canSubmit = title.isNotBlank() && description.isNotBlank() &&
        !emailState.isError && !submitting

    // Resolved during composition because stringResource is composable and cannot be called from
    // the onResult lambda, which runs later outside composition.
    val sentMsg = stringResource(R.string.feedback_sent)
    val failedMsg = stringResource(R.string.feedback_failed)
    val notConfiguredMsg = stringResource(R.string.feedback_not_configured)

    // Type labels and the matching type values passed to the submitter, by index.
    val types = listOf(R.string.feedback_type_problem, R.string.feedback_type_suggestion)
    // For example, typeIndex 1 shows the suggestion label and submits "enhancement".
    val typeValues = listOf("bug", "enhancement")

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape(i, types.size) gives the first and last buttons the rounded outer corners,
            // so with two entries index 0 rounds the start edge and index 1 the end edge.
            types.forEachIndexed { i, label ->
                SegmentedButton(
                    selected = typeIndex == i,
                    onClick = { typeIndex = i },
                    shape = SegmentedButtonDefaults.itemShape(i, types.size),
                    icon = {},
                    label = { Text(stringResource(label)) },
                )
            }
        }

        // The title is trimmed only when submitted, and canSubmit uses isNotBlank, so a title of
        // only spaces cannot be sent.
        OutlinedTextField(
            value = title, onValueChange = { title = it },
            label = { Text(stringResource(R.string.feedback_title_label)) },
            placeholder = { Text(stringResource(R.string.feedback_title_hint)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        // The description is sent untrimmed; with no maxLines set, the field keeps growing as text
        // is added.
        OutlinedTextField(
            value = description, onValueChange = { description = it },
            label = { Text(stringResource(R.string.feedback_desc_label)) },
            placeholder = { Text(stringResource(R.string.feedback_desc_hint)) },
            modifier = Modifier
                .fillMaxWidth()
                // At least 130dp tall.
                .heightIn(min = 130.dp),
            minLines = 4,
        )
        ReporterEmailField(state = emailState)

        Text(
            stringResource(R.string.feedback_diag_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The lambda reads title, description, typeIndex and the email value at the moment of the
        // click, so edits made while a send is running do not change the report already handed
        // over.
        Button(
            onClick = {
                // Toasts use the application context, which outlives this screen.
                val appCtx = context.applicationContext
                FeedbackSubmitter.submit(
                    context = context,
                    type = typeValues[typeIndex],
                    title = title.trim(), description = description,
                    email = emailState.value,
                    onResult = { result ->
                        when (result) {
                            is FeedbackRepository.Result.Ok -> {
                                // Because appCtx is used, the toast still appears if the result
                                // arrives after the screen has been disposed.
                                Toast.makeText(appCtx, sentMsg, Toast.LENGTH_LONG).show()
                                // Leave the screen only while it is still composed.
                                if (submitAlive.get()) onSubmitted()
                            }
                            // No navigation on failure, so the typed title and description stay.
                            is FeedbackRepository.Result.NotConfigured ->
                                Toast.makeText(appCtx, notConfiguredMsg, Toast.LENGTH_LONG).show()
                            is FeedbackRepository.Result.Err ->
                                Toast.makeText(appCtx, failedMsg, Toast.LENGTH_LONG).show()
                        }
                    },
                )
            },
            Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) { Text(stringResource(if (submitting) R.string.feedback_submitting else R.string.feedback_submit)) }
    }
}
