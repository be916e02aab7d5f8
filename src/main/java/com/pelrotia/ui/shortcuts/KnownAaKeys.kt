/*
 * Static catalogue of car keys for the shortcut screen. all lists thirteen entries, manualGroups
 * selects subsets of them by key code through find, and manuallySelectableKeyCodes flattens those
 * groups into a set. Object properties initialise top to bottom, so all must stay declared before
 * manualGroups, whose find calls read it while the object is being built.
 */
package com.pelrotia.ui.shortcuts

import android.view.KeyEvent
import com.pelrotia.R

object KnownAaKeys {
    // Car-specific key codes beyond the platform KeyEvent range.
    private const val KEYCODE_AA_MEDIA = 65537
    private const val KEYCODE_AA_NAVIGATION = 65538
    private const val KEYCODE_AA_TELEPHONE = 65540

    /**
     * Order matters to find, which returns the first entry with a matching code.
     */
    val all: List<KnownAaKey> = listOf(
        KnownAaKey(
            KeyEvent.KEYCODE_HOME,
            R.string.key_shortcut_key_name_home,
            R.string.key_shortcut_key_summary_home,
            R.drawable.ic_key_indicator_home,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_BACK,
            R.string.key_shortcut_key_name_back,
            R.string.key_shortcut_key_summary_back,
            R.drawable.ic_key_indicator_back,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_CALL,
            R.string.key_shortcut_key_name_call,
            R.string.key_shortcut_key_summary_call,
            R.drawable.ic_key_indicator_call,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_ENDCALL,
            R.string.key_shortcut_key_name_end_call,
            R.string.key_shortcut_key_summary_end_call,
            R.drawable.ic_key_indicator_end_call,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_SEARCH,
            R.string.key_shortcut_key_name_search,
            R.string.key_shortcut_key_summary_search,
            R.drawable.ic_key_indicator_search,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            R.string.key_shortcut_key_name_play_pause,
            R.string.key_shortcut_key_summary_play_pause,
            R.drawable.ic_key_indicator_play_pause,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_MEDIA_PLAY,
            R.string.key_shortcut_key_name_play,
            R.string.key_shortcut_key_summary_play,
            R.drawable.ic_key_indicator_play,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            R.string.key_shortcut_key_name_pause,
            R.string.key_shortcut_key_summary_pause,
            R.drawable.ic_key_indicator_pause,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_MEDIA_NEXT,
            R.string.key_shortcut_key_name_next_track,
            R.string.key_shortcut_key_summary_next_track,
            R.drawable.ic_key_indicator_next,
        ),
        KnownAaKey(
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            R.string.key_shortcut_key_name_previous_track,
            R.string.key_shortcut_key_summary_previous_track,
            R.drawable.ic_key_indicator_previous,
        ),
        KnownAaKey(
            KEYCODE_AA_MEDIA,
            R.string.key_shortcut_key_name_media,
            R.string.key_shortcut_key_summary_media,
            R.drawable.ic_key_indicator_media,
        ),
        KnownAaKey(
            KEYCODE_AA_NAVIGATION,
            R.string.key_shortcut_key_name_navigation,
            R.string.key_shortcut_key_summary_navigation,
            R.drawable.ic_key_indicator_navigation,
        ),
        KnownAaKey(
            KEYCODE_AA_TELEPHONE,
            R.string.key_shortcut_key_name_telephone,
            R.string.key_shortcut_key_summary_telephone,
            R.drawable.ic_key_indicator_telephone,
        ),
    )

    /**
     * linkedMapOf keeps the insertion order MEDIA, PHONE, APP_BUTTONS, SYSTEM. A code missing from
     * all is silently dropped by mapNotNull rather than failing.
     */
    val manualGroups: Map<ManualKeyGroup, List<KnownAaKey>> = linkedMapOf(
        ManualKeyGroup.MEDIA to listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        ).mapNotNull(::find),
        ManualKeyGroup.PHONE to listOf(
            KeyEvent.KEYCODE_CALL,
            KeyEvent.KEYCODE_ENDCALL,
        ).mapNotNull(::find),
        ManualKeyGroup.APP_BUTTONS to listOf(
            KEYCODE_AA_MEDIA,
            KEYCODE_AA_NAVIGATION,
            KEYCODE_AA_TELEPHONE,
        ).mapNotNull(::find),
        ManualKeyGroup.SYSTEM to listOf(
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_SEARCH,
        ).mapNotNull(::find),
    )

    /**
     * Follows group order with duplicates removed; KEYCODE_BACK is in all but in no group, so it
     * is not in this set.
     */
    val manuallySelectableKeyCodes: Set<Int> =
        manualGroups.values.flatten().mapTo(linkedSetOf(), KnownAaKey::keyCode)

    /**
     * Linear scan of all; returns null for a code that is not listed.
     */
    fun find(keyCode: Int): KnownAaKey? = all.firstOrNull { it.keyCode == keyCode }
}
