/*
 * Immutable data for one check card: its id, title, detail text, diagnostic tag and status, plus
 * optional fields that default to null or false.
 */
package com.pelrotia.ui.home

import com.pelrotia.deploy.AaCertVerdict
import com.pelrotia.deploy.GearheadHalf
import com.pelrotia.deploy.RootEnv

/**
 * Merging matches cards by id and takes the first match, so a list should hold one card per
 * CheckId.
 */
data class CheckCard(
    val id: CheckId,
    val title: String,
    val detail: String,
    val diagnostic: String,
    val status: CheckStatus,
    val actionLabel: String? = null,
    val badgeLabel: String? = null,
    val rootKind: RootEnv.RootManager? = null,
    val mirrorState: MirrorState? = null,
    val mirrorRuntimeSupport: MirrorRuntimeSupport? = null,
    val accountActionRequired: Boolean = false,
    val aaCert: AaCertVerdict? = null,
    val gearheadHalf: GearheadHalf? = null,
)
