/*
 * Immutable copy of the binding state, taken under its lock.
 */
package com.pelrotia.engine

internal data class MirrorBrokerBindingSnapshot<C : Any>(
    val servedClient: ClientIdentity?,
    val incompatibleClient: ClientIdentity?,
    val active: MirrorBrokerBinding<C>?,
)
