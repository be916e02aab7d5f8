/*
 * String setting under key dismissed_promo_ids in FILE_UPDATE, Store.CE.
 */
package com.pelrotia.config

import com.pelrotia.coreapi.config.Store
import com.pelrotia.coreapi.config.StringCfg

internal object DismissedPromoIds : StringCfg("dismissed_promo_ids", null, FILE_UPDATE, Store.CE, false)
