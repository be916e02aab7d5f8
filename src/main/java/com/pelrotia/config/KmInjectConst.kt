package com.pelrotia.config

/** Constants the injected code uses to find this app from inside other processes. */
object KmInjectConst {
    /** This app's package, whose resources the hooked processes load. */
    const val OUR_PKG = "com.pelrotia.auto"

    /** The app's `:projection` process, the only client served the mirror broker. */
    const val PROJECTION_PROCESS = "$OUR_PKG:projection"
}
