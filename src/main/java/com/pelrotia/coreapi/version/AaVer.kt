/*
 * Holds a major.minor version and orders first by major, then by minor.
 */
package com.pelrotia.coreapi.version

data class AaVer(val major: Int, val minor: Int) : Comparable<AaVer> {
    companion object {
        val MIN = AaVer(0, 0)
        val MIN_PROJECTION = AaVer(16, 7)

        /**
         * Returns null for a null name, a name with fewer than two dot parts, or a non-integer
         * major; for example "16.7.1" gives AaVer(16, 7).
         */
        fun parse(versionName: String?): AaVer? {
            if (versionName == null) return null
            val parts = versionName.split(".")
            if (parts.size < 2) return null
            val major = parts[0].toIntOrNull() ?: return null
            val minorRaw = parts[1]
            // 取数字前缀
            val minor = minorRaw.takeWhile { it.isDigit() }.toIntOrNull() ?: return null
            return AaVer(major, minor)
        }
    }

    override fun compareTo(other: AaVer): Int {
        if (major != other.major) return major - other.major
        return minor - other.minor
    }
}
