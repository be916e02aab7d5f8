package com.pelrotia.telemetry.runtime

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Real transport: POST JSON with an `X-Product-Key` header, short explicit timeouts. */
internal class OkHttpTransport(
    private val url: String,
    private val productKey: String,
) : Transport {
    /**
     * The client is built on the first post, not at construction.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * This call is blocking, and I/O errors from execute propagate to the caller.
     */
    override fun post(bodyUtf8: ByteArray): Transport.Reply {
        val request = Request.Builder()
            .url(url)
            .header("X-Product-Key", productKey)
            .post(bodyUtf8.toRequestBody(JSON))
            .build()
        // use closes the response. A body past 64 KiB is cut off, and AckParser then fails to
        // parse it.
        client.newCall(request).execute().use { resp ->
            // Read at most 64 KiB of the response body; a failed read gives a null body.
            return Transport.Reply(resp.code, runCatching { resp.peekBody(65_536).string() }.getOrNull())
        }
    }

    private companion object {
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
