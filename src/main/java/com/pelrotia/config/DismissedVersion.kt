package com.pelrotia.config

import com.pelrotia.coreapi.config.IntCfg
import com.pelrotia.coreapi.config.Store

/** 사용자가 알림을 끈 업데이트 버전(0=없음). */
internal object DismissedVersion : IntCfg("dismissed_version", 0, FILE_UPDATE, Store.CE, false)
