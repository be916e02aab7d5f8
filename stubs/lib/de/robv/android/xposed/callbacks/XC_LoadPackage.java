/*
 * Stand-in for the Xposed framework API (a host program, not served): the members the module calls. On a
 * device the framework builds the LoadPackageParam for each loaded package.
 */
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public abstract class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
    }
}
