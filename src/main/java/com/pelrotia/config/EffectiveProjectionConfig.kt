/*
 * Overlays fixed values for Basic mode onto a copy of the projection values, leaving the input map
 * untouched and keeping its key order.
 */
package com.pelrotia.config

import com.pelrotia.coreapi.config.MirrorEnabled
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WallpaperMode
import com.pelrotia.license.ProductMode

/** 기본 표시 정책만 적용하며 공통 저장소/백업 의미는 바꾸지 않는다. */
internal fun effectiveProjectionValues(values: Map<String, *>, mode: ProductMode): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>(values)
    // Other modes get the unchanged copy back.
    if (mode is ProductMode.Basic) {
        result[MirrorEnabled.key] = false
        result[StartupApp.key] = "com.pelrotia.launcher"
        result[WallpaperMode.key] = "renewal"
    }
    return result
}
