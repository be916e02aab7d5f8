package com.pelrotia.coreapi.config

/**
 * User-defined key shortcuts as JSON. Default empty policy.
 */
object KeyShortcutsJson : StringCfg(
    key = "key_shortcuts_json",
    default = "{\"schemaVersion\":1,\"revision\":0,\"defaultRoute\":\"ANDROID_AUTO\",\"feedbackEnabled\":true,\"rules\":[]}",
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)
