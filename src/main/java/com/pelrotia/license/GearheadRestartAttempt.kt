package com.pelrotia.license

/** Result of one gearhead restart attempt. */
enum class GearheadRestartAttempt { RESTARTED, FAILED, SESSION_BECAME_ACTIVE }
