/*
 * Stand-in for the Xposed framework API (a host program, not served): the module entry interface the
 * framework calls for each loaded package (the class named in assets/xposed_init).
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
