/*
 * Runs the telemetry pipeline end to end against a local TelemetryCollector. System properties
 * point the runtime at the collector's URL and product key. Then init, a device fingerprint and
 * bootstrap all come before the recorded event and a forced flush. The test polls against one
 * shared 10-second deadline, first for both events to arrive and then for the runtime's ack log
 * line. The finally block clears the properties so other tests do not inherit them.
 */
package com.pelrotia.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.stubs.telemetry.TelemetryCollector
import com.pelrotia.telemetry.contract.ProductEvent
import com.pelrotia.telemetry.contract.ProductTelemetry
import com.pelrotia.telemetry.contract.TelemetryContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Product telemetry: Telemetry.init installs the runtime, which uploads to the local collector. */
@RunWith(RobolectricTestRunner::class)
class TelemetryUploadTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun recordedEventIsUploadedAndAcked() {
        // use closes the collector when the block ends, whether the test passes or fails.
        TelemetryCollector.start(productKey = "pk-test").use { collector ->
            System.setProperty("pelrotia.telemetry.url", collector.url)
            System.setProperty("pelrotia.telemetry.key", "pk-test")
            try {
                Telemetry.init(ctx)
                TelemetryContext.trySetDeviceFp("fp-test")
                TelemetryBootstrap.start(ctx)
                ProductTelemetry.tryRecord(ProductEvent.RebootRequested("home"))
                ProductTelemetry.flushNow()
                val deadline = System.currentTimeMillis() + 10_000
                while (collector.events.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
                // The session-start event comes first, ahead of the recorded reboot_requested, and
                // it carries process_role app.
                assertEquals(listOf("app_session_started", "reboot_requested"), collector.events.map { it.getString("name") })
                assertEquals("app", collector.events[0].getString("process_role"))
                while (ShadowLog.getLogsForTag("KM_ProductTelemetry").none { it.msg.startsWith("batch acked") } &&
                    System.currentTimeMillis() < deadline
                ) Thread.sleep(50)
                // The ack log counts both uploaded events as accepted, with no duplicates, retries
                // or rejections.
                assertTrue(ShadowLog.getLogsForTag("KM_ProductTelemetry").any { it.msg == "batch acked: 2 accepted, 0 duplicate, 0 retry, 0 rejected" })
            } finally {
                System.clearProperty("pelrotia.telemetry.url")
                System.clearProperty("pelrotia.telemetry.key")
            }
        }
    }
}
