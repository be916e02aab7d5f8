package com.pelrotia.config

/**
 * Which product this build is. AUTO build: the successor package `com.pelrotia.auto`; its peer is
 * the legacy package `com.pelrotia`, which it imports from ([isLegacyRelay] = false).
 */
object KmProduct {
    /** The package whose release this build follows in the remote config. */
    const val releasePackage = "com.pelrotia.auto"

    /** True only in the legacy build, which relays its users to the successor. */
    const val isLegacyRelay = false

    /** The other package of the rename migration. */
    const val peerPackage = "com.pelrotia"
}
