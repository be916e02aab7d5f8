package com.pelrotia.coreapi.input

/** Kind of key press. */
enum class KeyGesture { TAP, LONG_PRESS }
