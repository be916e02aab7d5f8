/*
 * Two named kinds of projection display reuse, with no behavior defined here.
 */
package com.pelrotia.ui.aa

enum class ProjectionDisplayReuse { RESIZE, SESSION_RECONNECT }
