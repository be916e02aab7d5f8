package com.pelrotia.telemetry.runtime;

public final class R {
    private R() {
    }
}
