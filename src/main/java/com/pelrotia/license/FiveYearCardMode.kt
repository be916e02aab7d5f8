package com.pelrotia.license

/** How the five-year plan card is presented. */
enum class FiveYearCardMode { LIFETIME_OWNED, CURRENT, UPGRADE, BUY }
