/*
 * Checks that MapPrefs.fromXml reads the XML layout of Android SharedPreferences files into a map
 * with typed getters, and that a malformed document yields null rather than a partial map. The
 * first test feeds one row of each type and reads each one back. The second test loops over broken
 * inputs.
 */
package com.pelrotia.coreapi.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapPrefsTest {
    @Test
    fun parsesEveryRowTypeOfTheSharedPrefsFormat() {
        // The string row holds an escaped ampersand, and an int row follows the null row, so the
        // parser has to decode entities and keep reading past a null row.
        val prefs = MapPrefs.fromXml(
            """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
            <map>
                <string name="mode">a &amp; b</string>
                <boolean name="on" value="true" />
                <int name="count" value="-3" />
                <long name="since" value="1700000000000" />
                <float name="scale" value="1.5" />
                <set name="pkgs"><string>x.y</string><string>z</string></set>
                <null name="gone" />
                <int name="after" value="9" />
            </map>""",
        )!!
        assertEquals("a & b", prefs.getString("mode", null))
        assertTrue(prefs.getBoolean("on", false))
        assertEquals(-3, prefs.getInt("count", 0))
        assertEquals(1_700_000_000_000L, prefs.getLong("since", 0))
        assertEquals(1.5f, prefs.getFloat("scale", 0f))
        assertEquals(setOf("x.y", "z"), prefs.getStringSet("pkgs", null))
        // A null row still counts as present in contains, yet a read of it answers null.
        assertTrue(prefs.contains("gone"))
        assertNull(prefs.getString("gone", null))
        assertEquals(9, prefs.getInt("after", 0))
        // A row of another type answers the default.
        assertEquals(7, prefs.getInt("mode", 7))
        assertFalse(prefs.contains("missing"))
        // An empty map element gives an empty map, not null.
        assertEquals(0, MapPrefs.fromXml("<map/>")!!.all.size)
    }

    @Test
    fun malformedXmlGivesNull() {
        // Each case breaks one rule: empty or non-XML text, a root other than map, an unclosed
        // root, a row without a name, an int value that is not a number or is absent, a boolean
        // other than true or false, and a row type the format lacks. Each input is passed as the
        // assertion message, so a failure names the string that broke.
        for (xml in listOf(
            "",
            "not xml",
            "<prefs><int name=\"a\" value=\"1\"/></prefs>",
            "<map><int name=\"a\" value=\"1\"/>",
            "<map><int value=\"1\"/></map>",
            "<map><int name=\"a\" value=\"x\"/></map>",
            "<map><int name=\"a\"/></map>",
            "<map><boolean name=\"a\" value=\"yes\"/></map>",
            "<map><double name=\"a\" value=\"1\"/></map>",
        )) assertNull(xml, MapPrefs.fromXml(xml))
    }
}
