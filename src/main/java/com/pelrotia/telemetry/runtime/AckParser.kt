package com.pelrotia.telemetry.runtime

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the server's ACK response. Returns [Ack.Ok] ONLY when `status == "ok"`, every bucket
 * parses cleanly AND their union covers EXACTLY the ids that were sent, each id once (any stray,
 * omitted or repeated id → Malformed). Only the `event_id` of `rejected` items is read.
 */
internal object AckParser {
    /**
     * A missing key counts as an empty bucket. A malformed element throws, and parse turns that
     * into Malformed.
     */
    private fun stringIds(j: JSONObject, key: String): List<String> {
        val arr = j.optJSONArray(key) ?: return emptyList()
        return List(arr.length()) { arr.getString(it) }
    }

    private fun rejectedIds(j: JSONObject): List<String> {
        val arr = j.optJSONArray("rejected") ?: return emptyList()
        // Each rejected entry must be an object holding event_id. Any other shape throws and
        // becomes Malformed.
        return List(arr.length()) { arr.getJSONObject(it).getString("event_id") }
    }

    fun parse(body: String?, sentIds: Set<String>): Ack {
        if (body == null) return Ack.Malformed
        return try {
            val j = JSONObject(body)
            // A missing or different status also fails. This return leaves parse directly.
            if (j.optString("status") != "ok") return Ack.Malformed
            val accepted = stringIds(j, "accepted")
            val duplicate = stringIds(j, "duplicate")
            val retry = stringIds(j, "retry")
            val rejected = rejectedIds(j)
            val all = buildSet {
                addAll(accepted)
                addAll(duplicate)
                addAll(retry)
                addAll(rejected)
            }
            // Any stray/unknown OR omitted id, or duplicated entry, makes the ACK untrusted.
            val sumLengths = accepted.size + duplicate.size + retry.size + rejected.size
            // Set equality alone misses repeats. For example, sent {a,b} with accepted [a] and
            // retry [a,b] gives a sum of 3 but a union of 2, so it is Malformed.
            if (sumLengths != all.size || all != sentIds) return Ack.Malformed
            Ack.Ok(
                accepted = accepted.toSet(),
                duplicate = duplicate.toSet(),
                retry = retry.toSet(),
                rejected = rejected.toSet(),
            )
        } catch (_: Throwable) {
            // Any parse or read error, not just JSON errors, makes the whole batch untrusted.
            Ack.Malformed
        }
    }

    /** True when the response status is `collection_disabled`. */
    fun isCollectionDisabled(body: String?): Boolean = try {
        // An unparsable body counts as not disabled.
        body != null && JSONObject(body).optString("status") == "collection_disabled"
    } catch (_: Throwable) {
        false
    }

    /** Positive `retry_after_seconds` of a `collection_disabled` response; null otherwise. */
    fun parseRetryAfterSeconds(body: String?): Long? = try {
        if (body == null) null else {
            val j = JSONObject(body)
            if (j.optString("status") == "collection_disabled") {
                // The -1 fallback makes a missing or non-numeric value null, as do zero and
                // negative values.
                val s = j.optLong("retry_after_seconds", -1)
                if (s > 0) s else null
            } else null
        }
    } catch (_: Throwable) {
        null
    }
}
