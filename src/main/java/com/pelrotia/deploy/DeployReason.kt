package com.pelrotia.deploy

/** Failure categories for the deploy sequence; [wire] is each one's string
 *  form. */
enum class DeployReason(val wire: String) {
    /**
     * These wire strings are the reported form through reasonWire, so renaming one changes the
     * output.
     */
    NO_ROOT("no_root"),
    UNSUPPORTED_ROOT("unsupported_root"),
    MAGISK_ZYGISK_ENABLE_FAILED("magisk_zygisk_enable_failed"),
    ZYGISK_PROVISION_FAILED("zygisk_provision_failed"),
    MODULE_EXTRACT_FAILED("module_extract_failed"),
    MODULE_FILES_MISSING("module_files_missing"),
    MODULE_WRITE_FAILED("module_write_failed"),
    MODULE_VERIFY_FAILED("module_verify_failed"),
    UNKNOWN("unknown"),
}
