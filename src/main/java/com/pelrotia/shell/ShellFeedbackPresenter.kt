/*
 * Shows the outcome of a user command as a short toast, coalescing rapid repeats of one slot.
 */
package com.pelrotia.shell

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.pelrotia.R

/** One presenter per controller, so each keeps its own repeat window. */
internal class ShellFeedbackPresenter(
    private val coalescer: ShellFeedbackCoalescer = ShellFeedbackCoalescer(),
) {
    private val main = Handler(Looper.getMainLooper())

    fun show(
        ctx: Context,
        slot: String,
        label: String,
        kind: ShellFeedbackKind,
        exitCode: Int? = null,
        errorSummary: String? = null,
    ) {
        if (!coalescer.shouldShow(slot, SystemClock.elapsedRealtime())) return
        val app = ctx.applicationContext ?: ctx
        val text = app.getString(shellFeedbackResource(kind), label)
        // The exit code and the first error line only follow an outcome that failed.
        val detail = listOfNotNull(exitCode?.takeIf { it != 0 }?.let { "exit $it" }, errorSummary?.takeIf { it.isNotBlank() })
            .joinToString(": ")
        val shown = if (detail.isEmpty()) text else app.getString(R.string.cmd_feedback_detail, text, detail)
        main.post { Toast.makeText(app, shown, Toast.LENGTH_SHORT).show() }
    }
}
