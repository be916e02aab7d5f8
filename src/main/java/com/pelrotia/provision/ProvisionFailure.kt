package com.pelrotia.provision

/**
 * Why providing a Zygisk runtime failed; reported as the sub-reason of the
 * `zygisk_provision` step (`zygisk_provision.read_failed`).
 */
enum class ProvisionFailure {
    /** The runtime bundled in the APK could not be read. */
    READ_FAILED,

    /** The root manager refused to install the runtime module. */
    INSTALL_FAILED,

    /** An installed but disabled runtime module could not be enabled. */
    ENABLE_FAILED,
}
