/*
 * Holds package and service class names plus an application id that can be overridden per process.
 */
package com.pelrotia.coreapi

object CoreConst {
    const val AA_ACTIVITY_SERVICE_CLASS = "com.pelrotia.service.AaActivityService"

    const val CODE_PACKAGE = "com.pelrotia"
    @Volatile
    private var runtimeApplicationId = "com.pelrotia"

    @JvmStatic
    fun setApplicationIdForProcess(applicationId: String?) {
        // Null or blank input resets the id to the code package default.
        runtimeApplicationId = if (applicationId.isNullOrBlank()) "com.pelrotia" else applicationId
    }

    val APPLICATION_ID: String
        get() = runtimeApplicationId

    val AA_ACTIVITY_SERVICE: String
        get() = AA_ACTIVITY_SERVICE_CLASS

}
