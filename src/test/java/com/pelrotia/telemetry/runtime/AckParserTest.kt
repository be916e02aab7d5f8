/*
 * Checks AckParser, which reads a collector response against the set of event ids that were sent.
 * An ok status gives Ack.Ok with four buckets that together must hold each sent id exactly once.
 * Anything else gives the Ack.Malformed singleton. It also checks reading the collection_disabled
 * status and its retry delay.
 */
package com.pelrotia.telemetry.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AckParserTest {
    private val sent = setOf("a", "b", "c", "d")

    @Test
    fun sortsTheSentIdsIntoFourBuckets() {
        val ack = AckParser.parse(
            """{"status":"ok","accepted":["a"],"duplicate":["b"],"retry":["c"],"rejected":[{"event_id":"d","reason":"schema"}]}""",
            sent,
        ) as Ack.Ok
        assertEquals(setOf("a"), ack.accepted)
        assertEquals(setOf("b"), ack.duplicate)
        assertEquals(setOf("c"), ack.retry)
        assertEquals(setOf("d"), ack.rejected)
        // A missing bucket is empty.
        assertEquals(setOf("a", "b"), (AckParser.parse("""{"status":"ok","accepted":["a","b"]}""", setOf("a", "b")) as Ack.Ok).accepted)
    }

    @Test
    fun bucketsMustPartitionExactlyTheSentIds() {
        // Every body here must be Malformed: null, non-JSON, a status other than ok or none at
        // all, a missing, stray, doubled or repeated id, or a rejected entry that is not an object
        // with event_id. assertSame uses the body as its message, so a failure names the body.
        for (body in listOf(
            null,
            "not json",
            """{"status":"error","accepted":["a","b","c","d"]}""",
            """{"accepted":["a","b","c","d"]}""",
            """{"status":"ok","accepted":["a","b","c"]}""", // d omitted
            """{"status":"ok","accepted":["a","b","c","d","e"]}""", // stray id
            """{"status":"ok","accepted":["a","b","c","d"],"retry":["a"]}""", // id in two buckets
            """{"status":"ok","accepted":["a","a","b","c","d"]}""", // repeated in one bucket
            """{"status":"ok","accepted":["a","b","c"],"rejected":["d"]}""", // rejected entry not an object
            """{"status":"ok","accepted":["a","b","c"],"rejected":[{"reason":"x"}]}""", // without event_id
        )) assertSame(body, Ack.Malformed, AckParser.parse(body, sent))
    }

    @Test
    fun collectionDisabledAndRetryAfter() {
        val disabled = """{"status":"collection_disabled","retry_after_seconds":600}"""
        // retry_after_seconds counts only under collection_disabled and only as a positive number.
        // Zero, a string, an ok status or a null body each give null.
        assertTrue(AckParser.isCollectionDisabled(disabled))
        assertEquals(600L, AckParser.parseRetryAfterSeconds(disabled))
        assertFalse(AckParser.isCollectionDisabled("""{"status":"ok"}"""))
        assertFalse(AckParser.isCollectionDisabled("<html>"))
        assertNull(AckParser.parseRetryAfterSeconds("""{"status":"collection_disabled","retry_after_seconds":0}"""))
        assertNull(AckParser.parseRetryAfterSeconds("""{"status":"collection_disabled","retry_after_seconds":"soon"}"""))
        assertNull(AckParser.parseRetryAfterSeconds("""{"status":"ok","retry_after_seconds":600}"""))
        assertNull(AckParser.parseRetryAfterSeconds(null))
    }
}
