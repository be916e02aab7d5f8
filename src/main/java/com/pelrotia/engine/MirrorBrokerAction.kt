/*
 * The three possible actions: do nothing, bind, or release.
 */
package com.pelrotia.engine

enum class MirrorBrokerAction {
    NONE,
    BIND,
    RELEASE,
}
