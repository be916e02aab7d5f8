package com.pelrotia.engine

/** What to do after one display-creation delivery attempt. */
enum class DisplayDeliveryAction { STOP, RETRY, EXHAUSTED }
