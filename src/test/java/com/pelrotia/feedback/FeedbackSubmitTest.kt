package com.pelrotia.feedback

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.stubs.feedback.FeedbackServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Report an Issue (J12) through [FeedbackSubmitter] / [FeedbackRepository] against the local endpoint. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSubmitTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private var server: FeedbackServer? = null

    private fun start() = FeedbackServer.start().also {
        server = it
        System.setProperty("pelrotia.feedback.url", it.url)
    }

    @After fun stop() {
        server?.close()
        System.clearProperty("pelrotia.feedback.url")
    }

    @Test
    fun crashReportIsPostedWithTheReporterEmailDiagnosticsAndLogNote() {
        val endpoint = start()
        var result: FeedbackRepository.Result? = null
        val started = FeedbackSubmitter.submit(
            context = ctx,
            type = "crash",
            title = "Crash: java.lang.IllegalStateException: boom",
            description = "java.lang.IllegalStateException: boom\n\tat a.b(C.kt:1)",
            email = "reporter@example.test",
            incidentAtMs = 1_700_000_000_000L,
        ) { result = it }
        assertTrue(started)
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(FeedbackRepository.Result.Ok, result)
        val got = endpoint.received.single()
        assertEquals("crash", got.getString("type"))
        assertEquals(1_700_000_000_000L, got.getLong("incident_at_ms"))
        assertEquals("reporter@example.test", got.getString("email"))
        val body = got.getString("body")
        assertTrue(body.contains("<summary>app crash</summary>"))
        assertTrue(body.contains("java.lang.IllegalStateException: boom\n\tat a.b(C.kt:1)"))
        assertTrue(body.contains("App: com.pelrotia.auto 1.7.0 (1705, release)"))
        // No root here, so the log could not be captured and the body says so.
        assertTrue(body.contains("(KM Auto log capture failed: no root)"))
    }

    @Test
    fun blankEndpointIsNotConfiguredAndARefusalIsAnError() = runBlocking {
        assertEquals(
            FeedbackRepository.Result.NotConfigured,
            FeedbackRepository.submit(ctx, "feature", "Dark mode", "Please", "", null),
        )
        start()
        assertEquals(
            FeedbackRepository.Result.Err("bad_request"),
            FeedbackRepository.submit(ctx, "feature", " ", "Please", "", null),
        )
        val ok = FeedbackRepository.submit(ctx, "feature", "Dark mode", "Please", "me@example.com", null)
        assertEquals(FeedbackRepository.Result.Ok, ok)
        assertTrue(server!!.received.single().getString("body").startsWith("Please\n\nEmail: me@example.com"))
    }
}
