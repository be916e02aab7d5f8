/*
 * Defines the closed set of product events a recorder can receive, each fixing its wire name and
 * schema version through the base constructor. Common attributes (reason, outcome, duration,
 * session, operation) are open getters that return null by default. A subclass exposes one only by
 * overriding it, often copying a constructor string into the override, so a generic reader can
 * query any event uniformly. Data specific to one event stays in subclass properties, and events
 * with no payload are singletons.
 */
package com.pelrotia.telemetry.contract

/**
 * Typed product event constructors for Manager telemetry.
 */
sealed class ProductEvent(
    val name: String,
    val schemaVersion: Int,
) {
    /**
     * Each getter returns null unless a subclass overrides it; for example, reasonCode on
     * RebootObserved reads null.
     */
    open val reasonCode: String? get() = null
    open val outcome: String? get() = null
    open val durationMs: Long? get() = null
    open val sessionId: String? get() = null
    open val operationId: String? get() = null

    // ---- Setup / reboot flow and environment ------------------------------

    /** setup_operation_started / _completed. */
    class SetupOperationStarted(
        val action: String,
        override val operationId: String,
    ) : ProductEvent("setup_operation_started", schemaVersion = 1)

    /**
     * The outcome and reason strings are exposed through the base properties. The action and
     * failedStep values are visible only to code that casts to this class.
     */
    class SetupOperationCompleted(
        val action: String,
        override val operationId: String,
        outcomeWire: String,
        /** Failed step on non-success. */
        val failedStep: String?,
        reasonCodeWire: String?,
        override val durationMs: Long,
    ) : ProductEvent("setup_operation_completed", schemaVersion = 1) {
        /**
         * The override narrows String? to String, so code holding this exact type gets a non-null
         * outcome.
         */
        override val outcome: String = outcomeWire
        /**
         * This may stay null; failedStep likewise has no value of its own and is only set when the
         * caller passes one.
         */
        override val reasonCode: String? = reasonCodeWire
    }

    /** reboot_requested — reason = reboot source wire token. */
    class RebootRequested(
        sourceWire: String,
    ) : ProductEvent("reboot_requested", schemaVersion = 1) {
        /**
         * The reboot source is reported through the shared reasonCode property instead of a
         * dedicated field.
         */
        override val reasonCode: String = sourceWire
    }

    /** reboot_observed — carries the previous boot session id. */
    class RebootObserved(
        val previousBootSessionId: String?,
    ) : ProductEvent("reboot_observed", schemaVersion = 1)

    /** health_snapshot_completed — sanitized. */
    class HealthSnapshotCompleted(
        val environment: EnvironmentSnapshot,
    ) : ProductEvent("health_snapshot_completed", schemaVersion = 1)

    // ---- Projection and account -------------------------------------------

    /** projection_session_started. */
    class ProjectionSessionStarted(
        sessionWire: String,
    ) : ProductEvent("projection_session_started", schemaVersion = 1) {
        /**
         * This event and the three following projection stages carry only a session id, which is
         * the sole way to link them to one session.
         */
        override val sessionId: String = sessionWire
    }

    /** projection_bridge_connected. */
    class ProjectionBridgeConnected(
        sessionWire: String,
    ) : ProductEvent("projection_bridge_connected", schemaVersion = 1) {
        override val sessionId: String = sessionWire
    }

    /** projection_display_ready. */
    class ProjectionDisplayReady(
        sessionWire: String,
    ) : ProductEvent("projection_display_ready", schemaVersion = 1) {
        override val sessionId: String = sessionWire
    }

    /** projection_first_frame. */
    class ProjectionFirstFrame(
        sessionWire: String,
    ) : ProductEvent("projection_first_frame", schemaVersion = 1) {
        override val sessionId: String = sessionWire
    }

    /**
     * A failure reports its cause through the shared reasonCode property together with the session
     * id.
     */
    class ProjectionFailed(
        sessionWire: String,
        reasonWire: String,
    ) : ProductEvent("projection_failed", schemaVersion = 1) {
        override val sessionId: String = sessionWire
        override val reasonCode: String = reasonWire
    }

    /**
     * The end reason is kept in endReasonWire, not in reasonCode, so a generic reader sees a null
     * reasonCode for this event.
     */
    class ProjectionSessionEnded(
        sessionWire: String,
        /** End reason wire token. */
        val endReasonWire: String,
        override val durationMs: Long,
    ) : ProductEvent("projection_session_ended", schemaVersion = 1) {
        override val sessionId: String = sessionWire
    }

    /** account_login_completed. */
    class AccountLoginCompleted(
        outcomeWire: String,
        reasonWire: String?,
    ) : ProductEvent("account_login_completed", schemaVersion = 1) {
        /**
         * When reasonWire is null, reasonCode reads null, while outcome is always non-null.
         */
        override val outcome: String = outcomeWire
        override val reasonCode: String? = reasonWire
    }

    /**
     * As a singleton with no payload, every base property reads null and each use is the same
     * instance.
     */
    object AccountSignedOut : ProductEvent("account_signed_out", schemaVersion = 1)

    /** app_session_started. */
    object AppSessionStarted : ProductEvent("app_session_started", schemaVersion = 1)
}
