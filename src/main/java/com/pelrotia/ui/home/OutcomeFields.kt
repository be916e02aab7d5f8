package com.pelrotia.ui.home

/**
 * outcome 决策字段三件套的组装载体。
 */
data class OutcomeFields(
    val outcome: String,
    val failedStep: String?,
    val reasonCode: String?,
)
