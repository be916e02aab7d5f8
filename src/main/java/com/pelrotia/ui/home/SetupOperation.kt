package com.pelrotia.ui.home

import com.pelrotia.deploy.DeployOutcome
import com.pelrotia.provision.ProvisionFailure

/** Outcome fields for an operation that only reports success or failure. */
fun booleanFieldsOf(ok: Boolean): OutcomeFields =
    OutcomeFields(if (ok) "success" else "failure", null, null)

/** Outcome fields of a deploy, including the failed step and the reason. */
fun outcomeFieldsOf(o: DeployOutcome, provisionDetail: ProvisionFailure?): OutcomeFields =
    OutcomeFields(
        if (o.ok) "success" else "failure",
        o.failedStepWire(provisionDetail),
        o.reasonWire,
    )
