package com.pelrotia.coreapi.config

/**
 * BCP-47 language tag ("zh-CN" / "en" / "zh-TW" / …) applied to the app.
 *
 * Null = follow system locale.
 */
object AppLocale : StringCfg(
    key = "app_locale",
    default = null,
    file = FILE_PROJECTION,
    store = Store.DE,
    backup = true,
)
