package com.pelrotia.engine.hook

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.pelrotia.config.KmConfig
import com.pelrotia.config.KmInjectConst
import com.pelrotia.coreapi.version.AaHook
import com.pelrotia.coreapi.version.AaVer
import com.pelrotia.coreapi.version.HookResolver
import com.pelrotia.engine.CoreCache
import com.pelrotia.engine.KmCore
import com.pelrotia.engine.log
import com.pelrotia.engine.logw
import com.pelrotia.feedback.FeedbackIssueBody
import com.pelrotia.license.ProductShape
import dalvik.system.InMemoryDexClassLoader
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.luckypray.dexkit.DexKitBridge
import java.nio.ByteBuffer
import java.util.Base64

/**
 * Loads the encrypted core into gearhead when the App's product shape allows it
 * ([ProductShape.loadsAdvancedCore]; the shape is logged under [FeedbackIssueBody.SHAPE_REPORT_TAG]):
 * the module's device key and wrapped core key unwrap the
 * cached (else bundled) `core.enc` through [KmCore], `CoreEntry.hooks()` lists the components,
 * DexKit resolves those that need it, then each applicable resolver is applied. Fail-closed: a
 * shape that does not allow it (an unreadable one counts as Basic), a
 * missing key, a core that does not decrypt or a failing entry load no advanced hooks.
 */
internal object CoreHookLoader {
    private const val TAG = "KM_CoreLoader"
    private const val CORE_ENTRY_CLASS = "com.pelrotia.core.CoreEntry"
    private const val BUNDLED_CORE_ASSET = "core.enc"

    /** True when the core's hooks were applied. */
    fun load(app: Application, shape: ProductShape, lpparam: XC_LoadPackage.LoadPackageParam): Boolean {
        log(FeedbackIssueBody.SHAPE_REPORT_TAG, shape.format())
        if (!shape.loadsAdvancedCore) {
            logw(TAG, "core NOT loadable: product shape ${shape.format()} (the core needs Full and the mirror enabled)")
            return false
        }
        val module = runCatching {
            app.createPackageContext(KmInjectConst.OUR_PKG, Context.CONTEXT_IGNORE_SECURITY)
        }.getOrElse {
            logw(TAG, "core NOT loadable: module package context unavailable in ${lpparam.processName}", it)
            return false
        }
        val keys = module.createDeviceProtectedStorageContext().getSharedPreferences("km_license", Context.MODE_PRIVATE)
        val privW = keys.getString("device_priv_w", null)
        val wrapped = keys.getString("core_key_wrapped", null)
        if (privW.isNullOrBlank() || wrapped.isNullOrBlank()) {
            logw(TAG, "core NOT loadable: no device key yet (not activated) -> canLoadCore=false")
            return false
        }
        val cache = CoreCache(module)
        val enc = cache.cachedEnc()
            ?: runCatching { module.assets.open(BUNDLED_CORE_ASSET).use { it.readBytes() } }.getOrNull()
        if (enc == null) {
            logw(TAG, "core NOT loadable: no cached or bundled core")
            return false
        }
        val dex = runCatching {
            KmCore.unwrapDecryptCore(Base64.getDecoder().decode(privW), Base64.getDecoder().decode(wrapped), enc)
        }.getOrNull()
        if (dex == null) {
            logw(TAG, "core load FAILED: the core does not decrypt with this device's key -> canLoadCore=false")
            return false
        }
        log(TAG, "decrypted core dex ${dex.size}B")
        return runCatching {
            val loader = InMemoryDexClassLoader(ByteBuffer.wrap(dex), CoreHookLoader::class.java.classLoader)
            val hooks = (loader.loadClass(CORE_ENTRY_CLASS).getMethod("hooks").invoke(null) as List<*>)
                .filterIsInstance<AaHook>()
            log(TAG, "CoreEntry.hooks() returned ${hooks.size}")
            log(TAG, "core dex ${cache.cachedVersion() ?: "bundled"} -> ${hooks.size} components")
            apply(resolvePhase(hooks, aaVersion(app, lpparam)), lpparam, KmConfig.projectionPrefs(module))
        }.onFailure { logw(TAG, "core load FAILED: CoreEntry could not be loaded", it) }.getOrDefault(false)
    }

    private fun aaVersion(app: Application, lpparam: XC_LoadPackage.LoadPackageParam): AaVer? =
        runCatching { AaVer.parse(app.packageManager.getPackageInfo(lpparam.packageName, 0).versionName) }.getOrNull()

    /** Each hook with the resolver covering [aa] (the first resolver when the version is unknown). */
    private fun resolvePhase(hooks: List<AaHook>, aa: AaVer?): ResolvePhase {
        val chosen = hooks.mapNotNull { hook ->
            val resolver = hook.resolvers.firstOrNull { aa == null || aa in it.range }
            if (resolver == null) logw(TAG, "${hook.id}: no resolver covers AA $aa; skipped")
            resolver?.let { hook to it }
        }
        return ResolvePhase(
            dexKitHooks = chosen.filter { it.second.needsDexKit },
            applicable = chosen.filterNot { it.second.needsDexKit },
        )
    }

    /** DexKit resolves what needs it (a miss drops that hook), then every applicable hook is applied. */
    private fun apply(phase: ResolvePhase, lpparam: XC_LoadPackage.LoadPackageParam, config: SharedPreferences): Boolean {
        val resolved = mutableListOf<Pair<AaHook, HookResolver>>()
        if (phase.dexKitHooks.isNotEmpty()) {
            DexKitBridge.create(lpparam.appInfo.sourceDir).use { bridge ->
                phase.dexKitHooks.forEach { (hook, resolver) ->
                    runCatching { resolver.resolve(bridge, lpparam) }
                        .onSuccess { resolved += hook to resolver }
                        .onFailure { logw(TAG, "${hook.id}: dexkit resolve failed; hook skipped", it) }
                }
            }
        }
        var applied = 0
        (phase.applicable + resolved).forEach { (hook, resolver) ->
            runCatching { resolver.apply(config, lpparam) }
                .onSuccess { applied++ }
                .onFailure { logw(TAG, "${hook.id}: apply failed", it) }
        }
        log(TAG, "core hooks applied: $applied of ${phase.dexKitHooks.size + phase.applicable.size}")
        return applied > 0
    }
}
