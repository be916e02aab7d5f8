package com.pelrotia.engine

/**
 * Contents of the core cache metadata file: the cached core's version and the SHA-256 of its
 * [enc] bytes, stored as two lines.
 */
data class CoreCacheMetadata(
    val version: String,
    val encSha256: String,
) {
    fun encode(): String = "$version\n$encSha256\n"

    companion object {
        fun create(version: String, enc: ByteArray): CoreCacheMetadata =
            CoreCacheMetadata(version, coreCacheSha256(enc))

        fun parse(text: String): CoreCacheMetadata? {
            val lines = text.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toList()
            // Valid only with exactly two non-blank lines after trimming, the second being 64 hex
            // digits. Anything else, including an empty file, yields null.
            if (lines.size != 2 || lines[0].isBlank() || !Regex("[0-9a-fA-F]{64}").matches(lines[1])) return null
            // The hash is lowercased so files written in either case parse equal.
            return CoreCacheMetadata(lines[0], lines[1].lowercase())
        }
    }
}
