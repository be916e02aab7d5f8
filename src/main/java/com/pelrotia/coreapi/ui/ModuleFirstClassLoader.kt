package com.pelrotia.coreapi.ui

/**
 * Looks in the module's loader first, then in the framework's, so that views inflated in a host process
 * resolve to the module's own AppCompat classes.
 */
class ModuleFirstClassLoader(
    framework: ClassLoader,
    private val module: ClassLoader,
) : ClassLoader(framework) {

    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        try {
            module.loadClass(name)
        } catch (_: ClassNotFoundException) {
            super.loadClass(name, resolve)
        }
}
