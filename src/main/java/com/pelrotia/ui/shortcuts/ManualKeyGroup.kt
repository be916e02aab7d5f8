/*
 * Section keys under which KnownAaKeys.manualGroups buckets the selectable keys.
 */
package com.pelrotia.ui.shortcuts

enum class ManualKeyGroup {
    MEDIA,
    PHONE,
    APP_BUTTONS,
    SYSTEM,
}
