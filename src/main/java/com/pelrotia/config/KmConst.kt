package com.pelrotia.config

/** Constants shared by the app and the root side. */
object KmConst {
    /** Id of the mirrorengine module under /data/adb/modules (the debug build uses `_debug`). */
    const val MODULE_ID = "mirrorengine"
}
