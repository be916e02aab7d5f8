/*
 * Builds and sends one issue report. submit switches to the IO dispatcher and checks the endpoint
 * first, so nothing is collected when it is unset. It then gathers the log, diagnostics and
 * product shape, turning each failure into a fallback value instead of aborting. It passes all of
 * these to FeedbackIssueBody.build, posts the JSON through post and maps the HTTP reply to a
 * Result.
 */
package com.pelrotia.feedback

import android.content.Context
import com.pelrotia.BuildConfig
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.KmLog
import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.license.ProductModeReader
import com.pelrotia.license.ProductShape
import com.pelrotia.log.LogEntry
import com.pelrotia.log.LogRepository
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends one Report-an-Issue submission: the issue body from [FeedbackIssueBody] (diagnostics and,
 * for bug and crash reports, the captured log) posted as JSON to `<BASE_URL>/v1/feedback`.
 */
object FeedbackRepository {
    private const val TAG = "KM_Feedback"

    /** Base URL of the feedback endpoint; the system property `pelrotia.feedback.url` sets it. Blank = not configured. */
    val BASE_URL: String
        get() = System.getProperty("pelrotia.feedback.url", "")

    /**
     * Ok is returned only for a 2xx reply whose JSON carries status "ok"; anything else becomes
     * Err.
     */
    sealed interface Result {
        data object Ok : Result
        /** No feedback endpoint in this build. */
        data object NotConfigured : Result
        data class Err(val message: String) : Result
    }

    suspend fun submit(
        ctx: Context,
        type: String,
        title: String,
        description: String,
        email: String,
        incidentAtMs: Long?,
    ): Result = withContext(Dispatchers.IO) {
        // Surrounding spaces and trailing slashes are dropped, so a base ending in "/" still
        // yields a single slash before v1/feedback.
        val base = BASE_URL.trim().trimEnd('/')
        if (base.isEmpty()) return@withContext Result.NotConfigured
        var logError: String? = null
        // The log is read only for types that carriesFullLog accepts and only with root. Without
        // root the list is empty and logError is "no root"; a failing dump stores its message, or
        // the class name, for the body.
        val logs: List<LogEntry> = if (!FeedbackIssueBody.carriesFullLog(type)) emptyList() else try {
            if (LogRepository.hasRoot()) LogRepository.dump() else emptyList<LogEntry>().also { logError = "no root" }
        } catch (t: Throwable) {
            logError = t.message ?: t.javaClass.simpleName
            emptyList()
        }
        // A failing header becomes a one-line placeholder in the body instead of aborting the
        // report.
        val diagnostics = runCatching { LogRepository.diagnosticHeader(ctx, incidentAtMs) }
            .getOrElse { "(diagnostics unavailable: ${it.message ?: it.javaClass.simpleName})" }
        // The shape is null when either the mode or the config read throws.
        val shape = runCatching {
            ProductShape.of(ProductModeReader.fromContext(ctx), KmConfig.get(ctx, MirrorEnabled))
        }.getOrNull()
        val body = FeedbackIssueBody.build(type, description, email, diagnostics, logs, shape, logError)
        val json = JSONObject()
            .put("type", type)
            .put("title", title)
            .put("body", body)
            .put("email", email.trim())
            .put("incident_at_ms", incidentAtMs ?: JSONObject.NULL)
            .put("app_version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        val (code, text) = post("$base/v1/feedback", json)
        // A 2xx reply whose body does not parse as JSON is treated as rejected.
        if (code in 200..299 && runCatching { JSONObject(text).optString("status") }.getOrNull() == "ok") {
            KmLog.i(TAG, "feedback sent: type=$type body=${body.length} chars")
            Result.Ok
        } else {
            KmLog.w(TAG, "feedback rejected: http $code $text")
            // The message is the server's non-blank "error" field, else "http_<code>"; for
            // example, a 503 with an HTML body gives "http_503".
            Result.Err(runCatching { JSONObject(text).optString("error") }.getOrNull()?.ifBlank { null } ?: "http_$code")
        }
    }

    /**
     * Returns the status code and reply text. Connection or I/O exceptions are not caught here or
     * in submit, so they reach the caller.
     */
    private fun post(url: String, body: JSONObject): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("content-type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream; a missing stream yields an empty
            // string.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return code to text
        } finally {
            // Runs even when writing or reading throws, so the connection is released either way.
            conn.disconnect()
        }
    }
}
