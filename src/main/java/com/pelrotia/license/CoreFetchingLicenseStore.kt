/*
 * Wraps another LicenseStore and passes every call straight through, except saveCoreDelivery. That
 * method reads the stored delivery, saves the new bundle, and then compares the old and new
 * pointers. It runs the supplied fetch callback only when the pointer's version or sha256 moved,
 * or when nothing was stored before.
 */
package com.pelrotia.license

/**
 * 对 [LicenseStore] 的装饰:
 * - [saveCoreDelivery] 先写入 inner,若新 bundle 的 pointer version 或 sha256 与之前不同(或之前没有分发物),
 *   则触发一次 [fetchCore]。
 * - 其他方法全部透传到 inner。
 */
class CoreFetchingLicenseStore(
    private val inner: LicenseStore,
    private val fetchCore: () -> Unit
) : LicenseStore {

    override fun loadEnvelope(): String? = inner.loadEnvelope()
    override fun saveEnvelope(json: String) = inner.saveEnvelope(json)
    override fun clear() = inner.clear()

    override fun loadCoreDelivery(): CoreBundle? = inner.loadCoreDelivery()

    override fun saveCoreDelivery(bundle: CoreBundle, aaVer: String?) {
        // This read must happen before the inner save. Otherwise the comparison would see the new
        // bundle and never detect a change.
        val before = inner.loadCoreDelivery()
        val beforePtr = before?.corePtr
        inner.saveCoreDelivery(bundle, aaVer)
        val nowPtr = bundle.corePtr
        // 只有 pointer version 或 sha256 与上次不同(或之前为空)才触发 fetch,避免重复拉包。
        val changed = beforePtr == null ||
            beforePtr.version != nowPtr.version ||
            beforePtr.sha256 != nowPtr.sha256
        if (changed) {
            // This runs only after the inner save returns, so the callback can load the new
            // bundle. If the save throws, no fetch happens. A change in aaVer alone does not
            // trigger it.
            fetchCore()
        }
    }

    override fun loadCoreAaVer(): String? = inner.loadCoreAaVer()
    override fun loadCoreCheckAt(): Long = inner.loadCoreCheckAt()
    override fun saveCoreCheckAt(epochMs: Long) = inner.saveCoreCheckAt(epochMs)
    override fun loadPlanStatus(): Pair<String?, String?> = inner.loadPlanStatus()
    override fun savePlanStatus(plan: String?, status: String?) = inner.savePlanStatus(plan, status)
    override fun clearCoreDelivery() = inner.clearCoreDelivery()
}
