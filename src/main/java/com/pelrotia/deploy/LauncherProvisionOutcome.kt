/*
 * Three result categories that a launcher provisioning attempt can end in.
 */
package com.pelrotia.deploy

enum class LauncherProvisionOutcome { SETTLED, NETWORK, FAILED }
