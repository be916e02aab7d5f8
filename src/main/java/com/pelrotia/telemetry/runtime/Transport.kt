package com.pelrotia.telemetry.runtime

/**
 * Transport seam: posts one encoded batch body ([post]'s `bodyUtf8`, UTF-8 bytes) and returns
 * the HTTP reply.
 */
interface Transport {
    /**
     * body is the raw reply text, which is parsed only for 200 and 503 replies.
     */
    class Reply(val code: Int, val body: String?)

    /** @throws IOException on network failure — counted as temporary. */
    fun post(bodyUtf8: ByteArray): Reply
}
