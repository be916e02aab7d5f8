/*
 * An immutable binding record; publicationReady is false unless given.
 */
package com.pelrotia.engine

data class MirrorBrokerBinding<C : Any>(
    val generation: Long,
    val client: ClientIdentity,
    val connection: C,
    val publicationReady: Boolean = false,
)
