/*
 * The action to take for the launcher app: leave it, install it, or replace it.
 */
package com.pelrotia.deploy

enum class LauncherProvisionDecision {
    NOOP,
    INSTALL,
    REPLACE
}
