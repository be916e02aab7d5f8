package com.pelrotia.coreapi.prefs

import android.content.SharedPreferences
import android.util.Xml
import com.pelrotia.coreapi.KmLog
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * Read-only SharedPreferences over a frozen map, e.g. the projection config handed to the hooked processes
 * as XML (the shared_prefs format: <map><string name=".."/><boolean name=".." value=".."/>…</map>).
 */
open class MapPrefs(private val values: Map<String, Any?>) : SharedPreferences {

    override fun getAll(): Map<String, *> = values
    override fun getString(key: String, defValue: String?): String? = values[key] as? String ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? = values[key] as? Set<String> ?: defValues
    override fun getInt(key: String, defValue: Int): Int = values[key] as? Int ?: defValue
    override fun getLong(key: String, defValue: Long): Long = values[key] as? Long ?: defValue
    override fun getFloat(key: String, defValue: Float): Float = values[key] as? Float ?: defValue
    override fun getBoolean(key: String, defValue: Boolean): Boolean = values[key] as? Boolean ?: defValue
    override fun contains(key: String): Boolean = values.containsKey(key)
    override fun edit(): SharedPreferences.Editor = throw UnsupportedOperationException("read-only preferences")
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}

    companion object {
        /** Null when the text is not a well-formed preferences map. */
        @JvmStatic
        fun fromXml(xml: String): SharedPreferences? = try {
            MapPrefs(parse(xml))
        } catch (t: Exception) {
            KmLog.w("KM_MapPrefs", "projection config XML does not parse", t)
            null
        }

        private fun parse(xml: String): Map<String, Any?> {
            val p = Xml.newPullParser()
            p.setInput(StringReader(xml))
            val out = LinkedHashMap<String, Any?>()
            var sawMap = false
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType != XmlPullParser.START_TAG) continue
                if (p.depth == 1) {
                    require(p.name == "map") { "root is ${p.name}" }
                    sawMap = true
                    continue
                }
                val name = p.getAttributeValue(null, "name") ?: throw IllegalArgumentException("row without name")
                val value = p.getAttributeValue(null, "value")
                out[name] = when (p.name) {
                    "string" -> p.nextText()
                    "boolean" -> value.toBooleanStrict()
                    "int" -> value.toInt()
                    "long" -> value.toLong()
                    "float" -> value.toFloat()
                    "set" -> readSet(p)
                    "null" -> null
                    else -> throw IllegalArgumentException("unknown row type ${p.name}")
                }
            }
            require(sawMap && p.depth == 0) { "no closed <map>" }
            return out
        }

        private fun readSet(p: XmlPullParser): Set<String> {
            val set = LinkedHashSet<String>()
            while (p.next() != XmlPullParser.END_TAG || p.name != "set") {
                if (p.eventType == XmlPullParser.START_TAG && p.name == "string") set += p.nextText()
            }
            return set
        }
    }
}
