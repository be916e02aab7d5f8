/*
 * Runs ModuleDeployer, RootEnv and Diagnostics against ScriptedShell installed as libsu's main
 * shell. Its rules answer commands by regex, so each test scripts one root setup and then checks
 * the outcome, the wire name of the failed step and which commands ran. plainShell restores a
 * plain shell after every test so no script carries into the next. Rules match the joined command
 * text, and any unmatched command prints nothing and exits 1.
 */
package com.pelrotia.deploy

import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.pelrotia.R
import com.pelrotia.config.DeployBootId
import com.pelrotia.config.FILE_DEPLOY
import com.pelrotia.provision.ProvisionFailure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootDeployTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun plainShell() = ScriptedShell.install(null)

    @Test
    fun deployWithoutRootStopsAtEnvCheck() {
        // The libsu stand-in is a plain `sh`: no root, as on an unrooted phone.
        ScriptedShell.install(null)
        val progress = mutableListOf<String>()
        val outcome = ModuleDeployer.deploy(ctx, progress::add)
        assertEquals(DeployOutcome.Failure(DeployStep.ENV_CHECK, DeployReason.NO_ROOT), outcome)
        // A failure outside provisioning maps to the step's own wire name.
        assertEquals("env_check", outcome.failedStepWire(ModuleDeployer.lastProvisionFailure))
        assertTrue(progress.first().contains("No root"))
    }

    @Test
    fun probesKernelSuWithoutZygiskAndFailsProvisionWithoutBundledRuntime() {
        // A y answer to the ksud probe is enough to detect KernelSU. With no Zygisk rule, Zygisk
        // reads as absent, yet deploying is still allowed.
        val shell = ScriptedShell(listOf(ScriptedShell.yes("/data/adb/ksud")))
        ScriptedShell.install(shell)
        val env = RootEnv.checkEnv(ctx)
        assertEquals(RootEnv.RootManager.KERNELSU, env.root)
        assertEquals(RootEnv.Zygisk.ABSENT, env.zygisk)
        assertTrue(env.canDeploy)

        val outcome = ModuleDeployer.deploy(ctx) {}
        // Runtime provisioning fails with READ_FAILED, and the wire name joins the step with that
        // failure.
        assertEquals(ProvisionFailure.READ_FAILED, ModuleDeployer.lastProvisionFailure)
        assertEquals("zygisk_provision.read_failed", outcome.failedStepWire(ModuleDeployer.lastProvisionFailure))
        // Nothing was written to the modules directory.
        assertFalse(shell.ran.any { it.startsWith("rm -rf \"/data/adb/modules/") })
    }

    @Test
    fun magiskWithZygiskOffIsEnabledBeforeTheModuleStep() {
        // The Magisk version answers and the Zygisk setting reads 0. The REPLACE INTO write exits
        // 1, so enabling Zygisk fails and the deploy stops at that step.
        val shell = ScriptedShell(listOf(
            ScriptedShell.says("^magisk -V", "27000"),
            ScriptedShell.says("SELECT value FROM settings", "value=0"),
            Regex("REPLACE INTO settings") to (emptyList<String>() to 1),
        ))
        ScriptedShell.install(shell)
        val env = RootEnv.checkEnv(ctx)
        assertEquals(RootEnv.RootManager.MAGISK to RootEnv.Zygisk.MAGISK_OFF, env.root to env.zygisk)
        val outcome = ModuleDeployer.deploy(ctx) {}
        assertEquals(DeployOutcome.Failure(DeployStep.MAGISK_ZYGISK_ENABLE, DeployReason.MAGISK_ZYGISK_ENABLE_FAILED), outcome)
    }

    @Test
    fun magiskWithZygiskOnWritesTheModuleFilesOfThisApk() {
        // Robolectric installs the built package (resources.ap_) as this app's APK.
        val fp = ModuleStatus.moduleFingerprint(ctx.packageCodePath)
        val dir = "/data/adb/modules/mirrorengine"
        val shell = ScriptedShell(listOf(
            ScriptedShell.says("^magisk -V", "27000"),
            ScriptedShell.says("SELECT value FROM settings", "value=1"),
            Regex("^rm -rf \"$dir\" && mkdir -p") to (emptyList<String>() to 0),
            ScriptedShell.says("^cat \"$dir/km_fp\"", fp),
            ScriptedShell.yes("^test -f \"$dir/module.prop\""),
        ))
        ScriptedShell.install(shell)
        val progress = mutableListOf<String>()
        assertEquals(DeployOutcome.Success, ModuleDeployer.deploy(ctx, progress::add))
        // The last two progress lines are the module-deployed and done strings, resolved from
        // resources.
        assertEquals(listOf(R.string.log_module_deployed, R.string.log_deploy_done).map(ctx::getString), progress.takeLast(2))
        val write = shell.ran.single { it.startsWith("rm -rf \"$dir\"") }
        // Exactly one write command runs. It copies the module tree into the directory and ends by
        // writing the fingerprint to km_fp.
        assertTrue(write.contains("/koala/module/.' \"$dir/\"") && write.endsWith("echo $fp > \"$dir/km_fp\""))
        val prefs = ctx.getSharedPreferences(FILE_DEPLOY, Context.MODE_PRIVATE)
        // A successful deploy stores the current boot id in the deploy preferences.
        assertEquals(currentBootId()!!, DeployBootId.get(prefs))
    }

    @Test
    fun unknownSuWithoutZygiskIsNotDeployable() {
        // The shell reports root, but every probe exits 1, so no known manager or Zygisk is found
        // and the result is UNSUPPORTED_ROOT rather than NO_ROOT.
        ScriptedShell.install(ScriptedShell(emptyList()))
        val outcome = ModuleDeployer.deploy(ctx) {}
        assertEquals(DeployOutcome.Failure(DeployStep.ENV_CHECK, DeployReason.UNSUPPORTED_ROOT), outcome)
    }

    @Test
    fun managerDetectionByPackagePrefersApatchOverKernelSu() {
        assertEquals(RootEnv.RootManager.NONE, RootEnv.detectManagerByPackage(ctx))
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "me.weishu.kernelsu" })
        assertEquals(RootEnv.RootManager.KERNELSU, RootEnv.detectManagerByPackage(ctx))
        // With both manager packages installed, APatch wins over KernelSU.
        pm.installPackage(PackageInfo().apply { packageName = "me.bmax.apatch" })
        assertEquals(RootEnv.RootManager.APATCH, RootEnv.detectManagerByPackage(ctx))
    }

    @Test
    fun diagnosticsNeedRootAndNameTheRootManager() {
        // The plain shell has no root, so diagnostics come back empty.
        assertEquals(emptyList<Pair<String, String>>(), Diagnostics.collectDiagnostics())
        ScriptedShell.install(ScriptedShell(listOf(
            ScriptedShell.yes("/data/adb/ksud"),
            ScriptedShell.says("^ksud -V", "ksud 1.0.3"),
            ScriptedShell.says("uname -r", "6.1.75"),
            ScriptedShell.says("pm list packages", "io.github.example.aadisplay"),
        )))
        // No rule answers the injection probe, so the Injection row reports system_server as not
        // injected. The listed package makes the known-hook row start with AADisplay.
        val rows = Diagnostics.collectDiagnostics().toMap()
        assertTrue(rows["Root mgr"]!!.startsWith("KernelSU"))
        assertEquals("system_server: NOT injected", rows["Injection"])
        assertTrue(rows["Known AA hook"]!!.startsWith("AADisplay installed"))
    }
}
