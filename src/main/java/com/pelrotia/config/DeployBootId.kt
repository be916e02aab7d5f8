package com.pelrotia.config

import com.pelrotia.coreapi.config.Store
import com.pelrotia.coreapi.config.StringCfg

/** 배포 부트 id 설정 (km_deploy, CE 저장소). */
internal object DeployBootId : StringCfg("deploy_boot_id", null, FILE_DEPLOY, Store.CE, false)
