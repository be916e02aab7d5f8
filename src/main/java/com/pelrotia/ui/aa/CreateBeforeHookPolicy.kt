package com.pelrotia.ui.aa

internal object CreateBeforeHookPolicy {
    /**
     * A rebindable state always rebinds; otherwise the session proceeds, with the hook only when
     * it returned true.
     */
    fun decide(hookResult: Boolean?, rebindable: Boolean): CreateBeforeVerdict = when {
        // rebindable wins even when the hook returned true; a null hook result counts as no hook.
        rebindable -> CreateBeforeVerdict.REBIND
        hookResult == true -> CreateBeforeVerdict.PROCEED
        else -> CreateBeforeVerdict.PROCEED_WITHOUT_HOOK
    }
}
