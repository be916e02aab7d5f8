/*
 * Holds a key-shortcut setup; its defaults mirror KeyShortcutCodec.DEFAULT_JSON and pass the
 * codec's validation.
 */
package com.pelrotia.coreapi.input

data class KeyShortcutConfig(
    val schemaVersion: Int = KeyShortcutCodec.SCHEMA_VERSION,
    val revision: Long = 0,
    val defaultRoute: KeyDefaultRoute = KeyDefaultRoute.ANDROID_AUTO,
    val feedbackEnabled: Boolean = true,
    val rules: List<KeyShortcutRule> = emptyList(),
)
