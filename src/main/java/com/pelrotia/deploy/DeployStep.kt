package com.pelrotia.deploy

/** The deploy sequence's step vocabulary; [DeployOutcome.stepWire] is derived
 *  from these entries' [wire] strings. */
enum class DeployStep(val wire: String) {
    /**
     * Each wire string is stepWire and the prefix of failedStepWire, so a rename changes both.
     */
    ENV_CHECK("env_check"),
    MAGISK_ZYGISK_ENABLE("magisk_zygisk_enable"),
    ZYGISK_PROVISION("zygisk_provision"),
    MODULE_EXTRACT("module_extract"),
    MODULE_WRITE("module_write"),
    MODULE_VERIFY("module_verify"),
}
