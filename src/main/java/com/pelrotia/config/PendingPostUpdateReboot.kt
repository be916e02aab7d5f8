package com.pelrotia.config

import com.pelrotia.coreapi.config.BoolCfg
import com.pelrotia.coreapi.config.Store

/** Set when a self-update was handed to the installer; a reboot is still pending (km_update, CE). */
internal object PendingPostUpdateReboot : BoolCfg("pending_post_update_reboot", false, FILE_UPDATE, Store.CE, false)
