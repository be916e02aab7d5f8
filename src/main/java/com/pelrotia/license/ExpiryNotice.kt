package com.pelrotia.license

/** How loudly the Account section warns of an approaching expiry. */
enum class ExpiryNotice { None, Soft, Urgent }
