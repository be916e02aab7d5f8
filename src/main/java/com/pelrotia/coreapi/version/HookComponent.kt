package com.pelrotia.coreapi.version

/** One hook of the core, with the resolvers that install it on the AA versions they cover. */
interface HookComponent {
    val id: String
    val resolvers: List<HookResolver>
}
