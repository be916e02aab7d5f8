package com.pelrotia.coreapi.config

import android.content.SharedPreferences

/**
 * [Cfg] specialisation for String values.
 *
 * Empty / blank strings are coerced to [default] in [get] so callers see a
 * single "no value" sentinel regardless of whether the row was written with
 * a whitespace padded value or no row at all. Callers that want to
 * distinguish "row exists but empty" must read [rawString] directly.
 */
abstract class StringCfg(
    key: String,
    default: String?,
    file: String,
    store: Store,
    backup: Boolean,
) : Cfg<String?>(key, default, file, store, backup) {

    override fun get(p: SharedPreferences?): String? {
        // Trimmed before the blank check, so "  " reads as default.
        val raw = p?.getString(key, default)?.trim()
        return raw?.takeIf { it.isNotBlank() } ?: default
    }
    override fun put(e: SharedPreferences.Editor, v: String?) {
        // Null is stored as empty text, which get maps back to default.
        e.putString(key, v ?: "")
    }
    /**
     * An absent row serialises as empty text, so restoring it writes an empty row.
     */
    override fun rawString(p: SharedPreferences): String = p.getString(key, "") ?: ""
    override fun restore(e: SharedPreferences.Editor, s: String) { e.putString(key, s) }
}
