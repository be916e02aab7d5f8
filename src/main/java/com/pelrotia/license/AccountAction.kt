/*
 * Defines three account actions: NONE, SIGN_IN and RENEW, with no further behaviour.
 */
package com.pelrotia.license

enum class AccountAction { NONE, SIGN_IN, RENEW }
