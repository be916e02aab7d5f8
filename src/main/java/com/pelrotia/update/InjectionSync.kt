/*
 * Compares the fingerprint of the deployed module copy with the current module, and the running
 * injection and module with their current versions, then stores the flags with the raw
 * fingerprints in one immutable value. compute is the only place the flags are derived. upToDate
 * combines them. If a running fingerprint is missing, staleness falls back to whether the APK was
 * updated since boot, but only on the injected path.
 */
package com.pelrotia.update

/**
 * 注入同步状态：分别比对两组指纹——
 *  1. 已部署的模块副本（deployed）是否 = 当前 APK 内置模块的指纹；
 *  2. 运行中的注入/模块（running）是否 = 当前注入/模块的指纹。
 *
 * 只要模块副本过期，就需要重新部署；运行中的注入或模块落后，就需要重启。
 */
data class InjectionSync(
    val deployed: Boolean,        // 模块副本是否已部署
    val injected: Boolean,        // 是否已注入
    val needRedeploy: Boolean,    // 已部署的模块副本与当前模块指纹不一致 → 需要重新部署
    val needReboot: Boolean,      // 运行中的注入或模块已过期 → 需要重启
    val deployedModuleFp: String? = null,
    val currentModuleFp: String? = null,
    val runningModuleFp: String? = null,
    val runningInjectFp: String? = null,
    val currentInjectFp: String? = null,
) {
    /** 已部署、已注入，且无需重新部署或重启。 */
    val upToDate: Boolean get() = deployed && injected && !needRedeploy && !needReboot

    companion object {
        /** 优先用运行中的指纹判定；取不到时退回 [apkUpdatedSinceBoot]。 */
        fun compute(
            deployedModuleFp: String?,
            currentModuleFp: String,
            runningModuleFp: String?,
            apkUpdatedSinceBoot: Boolean,
            runningInjectFp: String?,
            currentInjectFp: String,
            deployed: Boolean,
            injected: Boolean,
        ): InjectionSync {
            // 取得到运行中的指纹就直接比，否则退回「启动后是否更新过 APK」
            val injectStale = when {
                // A fingerprint of "a" against a current "b" is stale. A null fingerprint gives
                // the value of apkUpdatedSinceBoot instead.
                runningInjectFp != null -> runningInjectFp != currentInjectFp
                else -> apkUpdatedSinceBoot
            }
            val moduleStale = when {
                // This is the same rule for the module, and it uses the same apkUpdatedSinceBoot
                // fallback.
                runningModuleFp != null -> runningModuleFp != currentModuleFp
                else -> apkUpdatedSinceBoot
            }
            // 运行中的注入或模块任一与当前版本不一致
            val runningStale = (runningInjectFp != null && runningInjectFp != currentInjectFp) ||
                (runningModuleFp != null && runningModuleFp != currentModuleFp)
            // 已部署的模块副本与当前模块指纹不一致
            val needRedeploy = deployed && deployedModuleFp != currentModuleFp
            // 已注入：注入或模块任一落后就要重启；未注入：已部署且运行中的指纹已过期才要重启
            val needReboot = if (injected) (injectStale || moduleStale)
                             else (deployed && runningStale)
            // When not injected, only non-null fingerprints count, so with deployed=true, both
            // running fingerprints null and apkUpdatedSinceBoot=true, needReboot is false.
            // needRedeploy is false whenever deployed is false, but true if deployed while
            // deployedModuleFp is null.
            return InjectionSync(
                deployed = deployed,
                injected = injected,
                needRedeploy = needRedeploy,
                needReboot = needReboot,
                deployedModuleFp = deployedModuleFp,
                currentModuleFp = currentModuleFp,
                runningModuleFp = runningModuleFp,
                runningInjectFp = runningInjectFp,
                currentInjectFp = currentInjectFp,
            )
        }
    }
}
