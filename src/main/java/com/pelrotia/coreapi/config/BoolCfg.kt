/*
 * Keeps a Boolean setting as a native Boolean row, falling back to default when absent and parsing
 * backup strings back.
 */
package com.pelrotia.coreapi.config

import android.content.SharedPreferences

/**
 * [Cfg] specialisation for Boolean values.
 *
 * Boolean rows use [SharedPreferences.getBoolean] / [SharedPreferences.Editor.putBoolean].
 */
abstract class BoolCfg(
    key: String,
    default: Boolean,
    file: String,
    store: Store,
    backup: Boolean,
) : Cfg<Boolean>(key, default, file, store, backup) {

    /**
     * Null prefs yield default without any read.
     */
    override fun get(p: SharedPreferences?): Boolean = p?.getBoolean(key, default) ?: default
    override fun put(e: SharedPreferences.Editor, v: Boolean) { e.putBoolean(key, v) }
    override fun rawString(p: SharedPreferences): String = p.getBoolean(key, default).toString()
    /**
     * Any string but "true", ignoring case, restores as false.
     */
    override fun restore(e: SharedPreferences.Editor, s: String) { e.putBoolean(key, s.toBoolean()) }
}
