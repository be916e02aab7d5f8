package com.pelrotia.service

/** Which hook phase a command belongs to. */
enum class ProjectionCommandPhase { BEFORE, AFTER }
