/*
 * Wraps a host context in the module's window theme so that AppCompat views can be built from it
 * inside another app's process. Construction first tries to add the installed module APK's path to
 * this wrapper's asset manager by reflection. If that fails, it falls back to EzXHelper's module
 * asset path. Class lookups go through a lazily built ModuleFirstClassLoader, made from the
 * framework's loader and this class's own loader. createAppCompatContext returns the base
 * unchanged when isAppCompatContext finds that the base's loader yields this same
 * AppCompatActivity class and that its theme sets windowActionBar.
 */
package com.pelrotia.coreapi.ui

import android.content.Context
import android.content.res.AssetManager
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatActivity
import com.github.kyuubiran.ezxhelper.init.EzXHelperInit
import com.pelrotia.coreapi.CoreConst
import com.pelrotia.R

class ModuleThemedContext private constructor(
    base: Context,
    themeResId: Int,
) : ContextThemeWrapper(base, themeResId) {

    /**
     * Built on the first getClassLoader call, so it is created after the constructor has finished.
     */
    private val moduleClassLoader: ClassLoader by lazy {
        createModuleClassLoader(this)
    }

    init {
        if (!graftInstalledApk(base)) {
            EzXHelperInit.addModuleAssetPath(resources)
        }
    }

    override fun getClassLoader(): ClassLoader = moduleClassLoader

    private fun graftInstalledApk(base: Context): Boolean =
        runCatching {
            val sourceDir = base.packageManager
                .getApplicationInfo(CoreConst.APPLICATION_ID, 0)
                .sourceDir ?: return@runCatching false
            // addAssetPath returns an int cookie, and any non-null value other than zero counts as
            // success; a reflection error or missing package becomes false through getOrDefault.
            AssetManager::class.java
                .getMethod("addAssetPath", String::class.java)
                .invoke(resources.assets, sourceDir) as? Int ?: 0 != 0
        }.getOrDefault(false)

    companion object {
        internal fun createModuleClassLoader(
            context: ModuleThemedContext,
        ): ModuleFirstClassLoader =
            ModuleFirstClassLoader(
                Context::class.java.classLoader!!,
                context.javaClass.classLoader!!,
            )

        private fun classLoaderResolvesOurAppCompat(context: Context): Boolean {
            val loader = context.classLoader ?: return false
            return try {
                // The comparison is by identity, so a loader that supplies a different copy of
                // AppCompatActivity fails the check and the wrapper is applied.
                loader.loadClass(AppCompatActivity::class.java.name) === AppCompatActivity::class.java
            } catch (_: ClassNotFoundException) {
                false
            }
        }

        @JvmStatic
        fun createAppCompatContext(base: Context): Context {
            if (isAppCompatContext(base)) {
                return base
            }
            return ModuleThemedContext(base, R.style.Theme_KmDisplay_Window)
        }

        @JvmStatic
        fun isAppCompatContext(context: Context): Boolean {
            if (!classLoaderResolvesOurAppCompat(context)) {
                return false
            }
            // The theme must give a value for windowActionBar within AppCompatTheme. The typed array is recycled even if
            // the check throws.
            val array = context.obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme)
            try {
                return array.hasValue(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar)
            } finally {
                array.recycle()
            }
        }

    }
}
