package com.pelrotia.config

/**
 * Writes a projection config map in the shared_prefs XML format
 * (`<map><string name="..">..</string><boolean name=".." value=".." />…</map>`), the text that
 * [com.pelrotia.coreapi.prefs.MapPrefs.fromXml] reads back in the hooked processes.
 */
object ProjectionPrefsXml {

    fun serialize(values: Map<String, *>): String = buildString {
        append("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n")
        for ((key, value) in values) {
            val name = escape(key)
            append("    ")
            when (value) {
                null -> append("<null name=\"$name\" />")
                is String -> append("<string name=\"$name\">").append(escape(value)).append("</string>")
                is Boolean -> append("<boolean name=\"$name\" value=\"$value\" />")
                is Int -> append("<int name=\"$name\" value=\"$value\" />")
                is Long -> append("<long name=\"$name\" value=\"$value\" />")
                is Float -> append("<float name=\"$name\" value=\"$value\" />")
                is Set<*> -> {
                    append("<set name=\"$name\">")
                    for (s in value) append("<string>").append(escape(s.toString())).append("</string>")
                    append("</set>")
                }
                // SharedPreferences holds no other types; such a value is written as its text.
                else -> append("<string name=\"$name\">").append(escape(value.toString())).append("</string>")
            }
            append('\n')
        }
        append("</map>\n")
    }

    private fun escape(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(c)
        }
    }
}
