package com.pelrotia.coreapi.config

import android.content.SharedPreferences

/**
 * [Cfg] specialisation for Int values backed by a String-encoded column.
 *
 * Int cfgs serialise to decimal strings; parsing is fault-tolerant and falls
 * back to [default] when the stored value can't be parsed.
 */
abstract class IntCfg(
    key: String,
    default: Int,
    file: String,
    store: Store,
    backup: Boolean,
) : Cfg<Int>(key, default, file, store, backup) {

    /**
     * toInt throws on text like "12x" or beyond Int range; runCatching turns that into default.
     */
    override fun get(p: SharedPreferences?): Int =
        runCatching { p?.getString(key, null)?.toInt() }.getOrNull() ?: default
    override fun put(e: SharedPreferences.Editor, v: Int) { e.putString(key, v.toString()) }
    override fun rawString(p: SharedPreferences): String = p.getString(key, default.toString()) ?: default.toString()
    /**
     * Backup text is stored unparsed; a bad value only falls back to default when read.
     */
    override fun restore(e: SharedPreferences.Editor, s: String) { e.putString(key, s) }
}
