/*
 * Checks WireCodec.encodeBatch, which turns pending events plus a runtime environment into UTF-8
 * JSON bytes. The bytes hold a protocol version, the device fingerprint, the dropped count and an
 * events array. Each event carries its id, name, app version code, timestamps and sequence number,
 * taken from PendingEvent and RuntimeEnv. Event-specific fields sit either at the top level or
 * under properties, and only health snapshots carry an environment object. Every id must be set
 * before encoding, and Uuid5 derives ids as name-based UUIDs.
 */
package com.pelrotia.telemetry.runtime

import com.pelrotia.telemetry.contract.EnvironmentSnapshot
import com.pelrotia.telemetry.contract.ProductEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class WireCodecTest {
    /**
     * Version code 1705 and a null boot session id reach every event as app_version_code and
     * boot_session_id.
     */
    private val env = RuntimeEnv("1.7.0", 1705, "app", "proc-1", "sess-1", bootSessionId = null)

    /**
     * Times are offset by seq, so event 1 has occurred_at 1001. id defaults to "id-<seq>", and
     * passing null leaves eventId unset.
     */
    private fun pending(event: ProductEvent, seq: Long, id: String? = "id-$seq") =
        PendingEvent(event, seq, occurredAt = 1_000 + seq, elapsedRealtimeMs = 50 + seq, weightBytes = 512).also { it.eventId = id }

    /**
     * A positional snapshot. The test reads back sdk 35, aa_version_code 131 and mirror_state
     * "idle", and expects the null fields to be written as JSON null.
     */
    private val snapshot = EnvironmentSnapshot(
        "magisk", null, "on", null, null, "15", 35, "Acme", "Phone 1", "stock", "13.1", 131L, true, null,
        null, null, null, true, false, "1.7.0", null, null, null, null, null, false, null, null, "idle", false,
    )

    @Test
    fun encodesEnvelopeEventsEnvironmentAndProperties() {
        // The fingerprint mixes a quote, a backslash, a newline, a tab, a control character and a
        // non-ASCII letter.
        val body = WireCodec.encodeBatch("fp \"\\\n\t\u0001é", 3, listOf(
            pending(ProductEvent.SetupOperationCompleted("deploy", "op-1", "failure", null, "E_SU", 1234), 1),
            pending(ProductEvent.HealthSnapshotCompleted(snapshot), 2),
            pending(ProductEvent.ProjectionSessionEnded("s-9", "user_stop", 60_000), 3),
        ), env)
        val root = JSONObject(String(body, Charsets.UTF_8))
        assertEquals(1, root.getInt("protocol_version"))
        // Quotes, backslashes and control characters are escaped, non-ASCII passes as UTF-8.
        assertEquals("fp \"\\\n\t\u0001é", root.getString("device_fp"))
        // dropped_count is the second argument, 3, written unchanged.
        assertEquals(3L, root.getLong("dropped_count"))
        val events = root.getJSONArray("events")
        assertEquals(3, events.length())

        val setup = events.getJSONObject(0)
        assertEquals("id-1", setup.getString("event_id"))
        assertEquals("setup_operation_completed", setup.getString("name"))
        assertEquals(1705L, setup.getLong("app_version_code"))
        assertEquals(1001L, setup.getLong("occurred_at"))
        assertEquals(1L, setup.getLong("client_seq"))
        assertTrue(setup.isNull("boot_session_id"))
        // Top-level fields come from the event's own arguments: operation id op-1, reason code and
        // duration 1234.
        assertEquals("op-1", setup.getString("operation_id"))
        assertEquals("E_SU", setup.getString("reason_code"))
        assertEquals(1234L, setup.getLong("duration_ms"))
        assertTrue(setup.isNull("environment"))
        // A null failed_step is left out, not written as null.
        assertEquals("{\"action\":\"deploy\"}", setup.getJSONObject("properties").toString())

        val health = events.getJSONObject(1)
        // A health snapshot has no duration, so duration_ms is present but JSON null.
        assertEquals(JSONObject.NULL, health.get("duration_ms"))
        val e = health.getJSONObject("environment")
        assertEquals(35, e.getInt("sdk"))
        assertEquals(131L, e.getLong("aa_version_code"))
        assertTrue(e.isNull("launcher_version_code") && e.isNull("core_loadable") && e.isNull("root_version"))
        assertEquals("idle", e.getString("mirror_state"))

        val ended = events.getJSONObject(2)
        assertEquals("s-9", ended.getString("session_id"))
        assertEquals("user_stop", ended.getJSONObject("properties").getString("end_reason"))
        // The session-end event puts its id in session_id and its end reason under properties,
        // leaving reason_code null.
        assertTrue(ended.isNull("reason_code"))
    }

    @Test(expected = IllegalStateException::class)
    fun anEventWithoutIdFailsTheBatch() {
        // One event without an id makes the whole call throw IllegalStateException rather than
        // skip that event.
        WireCodec.encodeBatch("fp", 0, listOf(pending(ProductEvent.AppSessionStarted, 1), pending(ProductEvent.AccountSignedOut, 2, id = null)), env)
    }

    @Test
    fun eventIdsAreRfc4122NameBasedV5() {
        // Reference value from Python's uuid.uuid5(namespace, "proc-1:7").
        val id = Uuid5.of(Uuid5.EVENT_NAMESPACE, "proc-1:7")
        assertEquals(UUID.fromString("85f4c1b5-dcef-5064-8f57-3f6ca8b2285b"), id)
        // The version field is 5, and a different name in the same namespace gives a different id.
        assertEquals(5, id.version())
        assertFalse(id == Uuid5.of(Uuid5.EVENT_NAMESPACE, "proc-1:8"))
    }
}
