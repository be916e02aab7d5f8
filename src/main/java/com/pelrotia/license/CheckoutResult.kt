/*
 * Sealed checkout outcome: Ok carries a checkout URL, and Err carries a string code.
 */
package com.pelrotia.license

sealed class CheckoutResult {
    data class Ok(val checkoutUrl: String) : CheckoutResult()
    data class Err(val code: String) : CheckoutResult()
}
