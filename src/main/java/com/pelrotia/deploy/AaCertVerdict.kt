package com.pelrotia.deploy

import java.util.Date

/** 만료 판정 묶음: 판정(state)과 그 근거가 되는 만료일(notAfter)을 한 값으로. */
data class AaCertVerdict(val state: AaCertState, val notAfter: Date?)
