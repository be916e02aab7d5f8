package com.pelrotia

import com.pelrotia.engine.IMirrorManager
import com.pelrotia.engine.MirrorManager
import com.pelrotia.engine.MirrorService

/**
 * The active mirror engine — [selectMirrorApi], bound once and cached.
 */
val MirrorApi: IMirrorManager by lazy { selectMirrorApi() }

/** Picks [MirrorService] in a system environment, else [MirrorManager]. */
fun selectMirrorApi(): IMirrorManager =
    if (isSystemEnv) MirrorService.instance else MirrorManager
