/*
 * Shared name constants for the deploy and update entries.
 */
package com.pelrotia.config

const val FILE_DEPLOY = "km_deploy"

const val FILE_UPDATE = "km_update"
