/*
 * Builds the Mirror settings screen from a snapshot of the projection preferences and writes
 * changes back through KmConfig. A preference listener, a package add/remove receiver and the
 * resume event all bump one counter. The snapshot is rebuilt on each bump, so every row shows the
 * stored value after any write. At most one dialog is open at a time, named by a single nullable
 * enum state: rows set it, and save clears it before writing. Availability from the gate decides
 * which groups respond, and losing it closes any open dialog.
 */
package com.pelrotia.ui.settings

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gamepad
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrotia.R
import com.pelrotia.config.KmConfig
import com.pelrotia.coreapi.config.AaUiDpi
import com.pelrotia.coreapi.config.Cfg
import com.pelrotia.coreapi.config.CreateVirtualDisplayBefore
import com.pelrotia.coreapi.config.DestroyVirtualDisplayAfter
import com.pelrotia.coreapi.config.DisplayDpi
import com.pelrotia.coreapi.config.DisplayImePolicy
import com.pelrotia.coreapi.config.HomeApp
import com.pelrotia.coreapi.config.KeepAliveSeconds
import com.pelrotia.coreapi.config.MirrorSwitchStateStore
import com.pelrotia.coreapi.config.NativeAaLayout
import com.pelrotia.coreapi.config.SquareCorners
import com.pelrotia.coreapi.config.StartupApp
import com.pelrotia.coreapi.config.WALLPAPER_MODE_CUSTOM
import com.pelrotia.coreapi.config.WALLPAPER_MODE_PHONE
import com.pelrotia.coreapi.config.WALLPAPER_MODE_RENEWAL
import com.pelrotia.coreapi.config.WallpaperFile
import com.pelrotia.coreapi.config.WallpaperMode
import com.pelrotia.service.ProjectionWallpaperStore
import com.pelrotia.ui.components.KmArrowPreference
import com.pelrotia.ui.components.KmDialog
import com.pelrotia.ui.components.KmPreferenceGroup
import com.pelrotia.ui.components.KmRadioChoiceRow
import com.pelrotia.ui.components.KmSwitchPreference
import android.widget.Toast

/**
 * Package of the app's own launcher. It names the startup picker's default entry, and choosing it
 * as the startup app triggers the on-demand install below.
 */
private const val LAUNCHER_PKG = "com.pelrotia.launcher"

/** IME policy values of the projection display: the IME shows on it, or falls back to the phone. */
private const val IME_ON_VIRTUAL = 0
private const val IME_ON_PRIMARY = 1

/** Keep-alive choices in seconds; 0 turns it off. */
private val keepAliveChoices = listOf(0, 30, 60, 180, 600, 1800, 3600)

/**
 * Picks the largest whole unit. For example, 3600 gives 1 hour, 1800 fails the hour test and gives
 * 30 minutes, 90 gives 90 seconds, and 0 or any negative value gives the off text.
 */
@Composable
private fun durationLabel(seconds: Int): String = when {
    seconds <= 0 -> stringResource(R.string.set_duration_off)
    seconds % 3600 == 0 -> stringResource(R.string.set_duration_hours, seconds / 3600)
    seconds % 60 == 0 -> stringResource(R.string.set_duration_minutes, seconds / 60)
    else -> stringResource(R.string.set_duration_seconds, seconds)
}

/** The projection settings of the Mirror tab, read from and written to the `km_display` prefs. */
private class ProjectionSettings(ctx: Context, p: SharedPreferences) {
    /**
     * Every field is read once, when the object is built, and the screen builds a fresh one each
     * time its epoch counter changes. These are therefore a snapshot, not live values.
     */
    val mirrorEnabled = MirrorSwitchStateStore.read(p).enabled
    val dpi = DisplayDpi.get(p)
    val aaUiDpi = AaUiDpi.get(p)
    val imePolicy = DisplayImePolicy.get(p)
    val squareCorners = SquareCorners.get(p)
    val nativeLayout = NativeAaLayout.get(p)
    val keepAlive = KeepAliveSeconds.get(p)
    val wallpaperMode = WallpaperMode.get(p)
    val before = CreateVirtualDisplayBefore.get(p)
    val after = DestroyVirtualDisplayAfter.get(p)
    /**
     * Home takes the resolved startup value as its third argument, so startup must be initialized
     * before it.
     */
    val startup = PackagePrefSelectionLookup.resolve(StartupApp, StartupApp.get(p), null, ctx)
    val home = PackagePrefSelectionLookup.resolve(HomeApp, HomeApp.get(p), startup.value, ctx)
}

/**
 * A single nullable value of this enum is the only dialog state, so at most one dialog can be
 * open.
 */
private enum class SettingsDialog { DPI, AA_UI_DPI, IME, KEEP_ALIVE, WALLPAPER, STARTUP, HOME, BEFORE, AFTER }

/**
 * Mirror tab. While [gate] is locked the lock banner shows its reason and every control is
 * disabled; the master switch also gates the settings that depend on it.
 */
@Composable
fun SettingsTab(
    gate: MirrorGate,
    modifier: Modifier = Modifier,
    scroll: ScrollState,
    onOpenKeyShortcuts: () -> Unit,
) {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { KmConfig.projectionPrefs(ctx) }
    // Bumped by any prefs change, package change or resume, so the rows re-read their values.
    val epoch = remember { mutableIntStateOf(0) }
    // Any key written to these prefs bumps epoch, including writes made by this screen's own save.
    // Compose calls the returned disposer when prefs changes or the screen leaves composition.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> epoch.intValue++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        PrefsListenerDisposer(prefs, listener)
    }
    // Package added and removed broadcasts carry a package: data URI, so the filter needs the
    // package scheme to match them. This lets the screen notice when a startup or home app is
    // installed or uninstalled while it is open.
    DisposableEffect(ctx) {
        val receiver = InstalledPackagesEpochReceiver(epoch)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        InstalledPackagesEpochReceiverDisposer(this, ctx, receiver)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Resume forces a fresh read whenever the user comes back to the screen, whatever changed
    // meanwhile.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) epoch.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }
    // Reading epoch.intValue here subscribes this composable to it, so every bump recomposes the
    // screen and rebuilds the snapshot.
    val s = remember(epoch.intValue) { ProjectionSettings(ctx, prefs) }
    // A package setting whose app is gone goes back to its default.
    LaunchedEffect(s.startup, s.home) {
        // Writing null fires the prefs listener, which bumps epoch and yields a new snapshot with
        // the setting back at its default.
        if (s.startup.unavailable) KmConfig.set(ctx, StartupApp, null)
        if (s.home.unavailable) KmConfig.set(ctx, HomeApp, null)
    }
    // Our launcher as the startup app is installed on demand, once health checks are idle.
    LaunchedEffect(s.startup.value) {
        if (s.startup.value == LAUNCHER_PKG) LauncherEnsureOnIdle.run(ctx)
    }
    // The master switch's own group uses masterSwitchEnabled. Every other group uses the dependent
    // flag, which the gate derives from the switch state.
    val availability = gate.settingsAvailability(s.mirrorEnabled)
    val enabled = availability.dependentSettingsEnabled
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // Clearing dialog before writing closes whichever dialog called save. The generic T ties each
    // value to its cfg's type, and only cfgs flagged backup start a projection backup.
    fun <T> save(cfg: Cfg<T>, value: T) {
        dialog = null
        KmConfig.set(ctx, cfg, value)
        if (cfg.backup) KmConfig.backupProjectionAsync(ctx)
    }
    val pickWallpaper = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri (the picker left without a choice) returns above with nothing changed.
        // importCustom returns null for an image it rejects, which only shows a toast and leaves
        // the mode as it was.
        val name = ProjectionWallpaperStore.importCustom(ctx, uri)
        if (name == null) {
            Toast.makeText(ctx, R.string.set_proj_wallpaper_invalid, Toast.LENGTH_LONG).show()
        } else {
            // The file name is written before the mode, so when the mode first reads as custom,
            // the new file is already stored.
            KmConfig.set(ctx, WallpaperFile, name)
            KmConfig.set(ctx, WallpaperMode, WALLPAPER_MODE_CUSTOM)
        }
    }

    Column(modifier = modifier.fillMaxSize().verticalScroll(scroll)) {
        (gate as? MirrorGate.Locked)?.let { MirrorLockedBanner(it) }
        KmPreferenceGroup(title = stringResource(R.string.set_group_control), enabled = availability.masterSwitchEnabled) {
            KmSwitchPreference(
                title = stringResource(R.string.set_enable_mirror),
                icon = Icons.Filled.Cast,
                summary = stringResource(R.string.set_enable_mirror_need_reboot),
                checked = s.mirrorEnabled,
                enabled = availability.masterSwitchEnabled,
            ) { on ->
                MirrorSwitchStateStore.update(prefs, on)
                // The master switch writes through MirrorSwitchStateStore rather than save, so it
                // involves no dialog and always starts a backup, whatever the cfg flags say.
                KmConfig.backupProjectionAsync(ctx)
                Toast.makeText(ctx, R.string.set_enable_mirror_applied, Toast.LENGTH_SHORT).show()
            }
            KmArrowPreference(
                title = stringResource(R.string.key_shortcut_title),
                icon = Icons.Filled.Gamepad,
                showDivider = false,
                onClick = onOpenKeyShortcuts,
            )
        }
        KmPreferenceGroup(title = stringResource(R.string.set_group_display), enabled = enabled) {
            KmArrowPreference(
                title = stringResource(R.string.set_dpi),
                icon = Icons.Filled.ZoomIn,
                summary = stringResource(R.string.set_dpi_default_hint, DisplayDpi.default),
                value = stringResource(R.string.set_dpi_value, s.dpi),
                enabled = enabled,
            ) { dialog = SettingsDialog.DPI }
            KmArrowPreference(
                title = stringResource(R.string.set_aa_ui_dpi),
                icon = Icons.Filled.PhotoSizeSelectLarge,
                summary = stringResource(R.string.set_aa_ui_dpi_sum),
                value = if (s.aaUiDpi == 0) stringResource(R.string.set_follow_car)
                    else stringResource(R.string.set_dpi_value, s.aaUiDpi),
                enabled = enabled,
            ) { dialog = SettingsDialog.AA_UI_DPI }
            KmArrowPreference(
                title = stringResource(R.string.set_ime),
                icon = Icons.Filled.Keyboard,
                value = stringResource(
                    if (s.imePolicy == IME_ON_PRIMARY) R.string.set_ime_primary else R.string.set_ime_virtual,
                ),
                enabled = enabled,
            ) { dialog = SettingsDialog.IME }
            KmSwitchPreference(
                title = stringResource(R.string.set_square_corners),
                icon = Icons.Filled.CropSquare,
                checked = s.squareCorners,
                enabled = enabled,
            ) { save(SquareCorners, it) }
            KmSwitchPreference(
                title = stringResource(R.string.set_native_aa_layout),
                icon = Icons.Filled.Dashboard,
                checked = s.nativeLayout,
                enabled = enabled,
            ) { save(NativeAaLayout, it) }
            KmArrowPreference(
                title = stringResource(R.string.set_proj_wallpaper),
                icon = Icons.Filled.Wallpaper,
                value = stringResource(
                    when (s.wallpaperMode) {
                        // Renewal has its own label here, but the wallpaper dialog lists only
                        // phone and custom, so with renewal stored no row in that dialog is
                        // marked. Any other unknown mode reads as phone.
                        WALLPAPER_MODE_CUSTOM -> R.string.set_proj_wallpaper_custom_value
                        WALLPAPER_MODE_RENEWAL -> R.string.set_proj_wallpaper_renewal_value
                        else -> R.string.set_proj_wallpaper_phone_value
                    },
                ),
                showDivider = false,
                enabled = enabled,
            ) { dialog = SettingsDialog.WALLPAPER }
        }
        Text(
            stringResource(R.string.set_applies_next_connection),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 28.dp),
        )
        KmPreferenceGroup(title = stringResource(R.string.set_group_apps), enabled = enabled) {
            KmArrowPreference(
                title = stringResource(R.string.set_startup_app),
                icon = Icons.Filled.PlayArrow,
                value = s.startup.value?.let { appDisplayLabel(ctx, it) },
                enabled = enabled,
            ) { dialog = SettingsDialog.STARTUP }
            KmArrowPreference(
                title = stringResource(R.string.set_home_app),
                icon = Icons.Filled.Home,
                value = if (HomeApp.get(prefs) == null) stringResource(R.string.set_home_follow)
                    else s.home.value?.let { appDisplayLabel(ctx, it) },
                enabled = enabled,
            ) { dialog = SettingsDialog.HOME }
            KmArrowPreference(
                title = stringResource(R.string.set_keep_alive),
                icon = Icons.Filled.Timer,
                value = durationLabel(s.keepAlive),
                showDivider = false,
                enabled = enabled,
            ) { dialog = SettingsDialog.KEEP_ALIVE }
        }
        KmPreferenceGroup(title = stringResource(R.string.set_group_automation), enabled = enabled) {
            KmArrowPreference(
                title = stringResource(R.string.set_exec_before),
                icon = Icons.Filled.PlayArrow,
                summary = stringResource(R.string.set_exec_before_sum),
                value = stringResource(if (s.before == null) R.string.set_cmd_none else R.string.set_cmd_configured),
                enabled = enabled,
            ) { dialog = SettingsDialog.BEFORE }
            KmArrowPreference(
                title = stringResource(R.string.set_exec_after),
                icon = Icons.Filled.Stop,
                summary = stringResource(R.string.set_exec_after_sum),
                value = stringResource(if (s.after == null) R.string.set_cmd_none else R.string.set_cmd_configured),
                showDivider = false,
                enabled = enabled,
            ) { dialog = SettingsDialog.AFTER }
        }
        Text(
            stringResource(R.string.set_cmd_failure_exit),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 28.dp, end = 28.dp, bottom = 24.dp),
        )
    }

    // A lock that arrives while a dialog is open closes it.
    LaunchedEffect(enabled) { if (!enabled) dialog = null }
    // Shared by every dialog, both for cancel and for input that is rejected.
    val close = { dialog = null }
    EditDialog(
        show = dialog == SettingsDialog.DPI,
        label = stringResource(R.string.set_dpi),
        initial = s.dpi.toString(),
        keyboardType = KeyboardType.Number,
        onSave = { text -> text.trim().toIntOrNull()?.takeIf { it > 0 }?.let { save(DisplayDpi, it) } ?: close() },
        onDismiss = close,
    )
    // Unlike DPI, bad input is not rejected here: blank, "0" and "abc" all save 0.
    EditDialog(
        show = dialog == SettingsDialog.AA_UI_DPI,
        label = stringResource(R.string.set_aa_ui_dpi),
        initial = if (s.aaUiDpi == 0) "" else s.aaUiDpi.toString(),
        keyboardType = KeyboardType.Number,
        // Blank follows the car again.
        onSave = { text -> save(AaUiDpi, text.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0) },
        onDismiss = close,
    )
    EditDialog(
        show = dialog == SettingsDialog.BEFORE,
        label = stringResource(R.string.set_exec_before),
        initial = s.before.orEmpty(),
        onSave = { text -> save(CreateVirtualDisplayBefore, CommandPrefTrim(text).takeIf(CommandPrefNotBlank)) },
        onDismiss = close,
    )
    EditDialog(
        show = dialog == SettingsDialog.AFTER,
        label = stringResource(R.string.set_exec_after),
        initial = s.after.orEmpty(),
        onSave = { text -> save(DestroyVirtualDisplayAfter, CommandPrefTrim(text).takeIf(CommandPrefNotBlank)) },
        onDismiss = close,
    )
    // A stored startup equal to StartupApp's default is passed as null, so the launcher's default
    // row is marked instead of a package row. The default label becomes the package name when the
    // launcher is not installed.
    PackagePickerDialog(
        show = dialog == SettingsDialog.STARTUP,
        title = stringResource(R.string.set_pkg_choose_startup),
        launchableOnly = true,
        defaultLabel = appDisplayLabel(ctx, LAUNCHER_PKG),
        selected = StartupApp.get(prefs).takeIf { it != StartupApp.default },
        onSelect = { save(StartupApp, it) },
        onDismiss = close,
    )
    // Home passes its raw stored value, so a null home marks the "follow" entry, and choosing that
    // entry saves null.
    PackagePickerDialog(
        show = dialog == SettingsDialog.HOME,
        title = stringResource(R.string.set_pkg_choose_home),
        launchableOnly = true,
        defaultLabel = stringResource(R.string.set_home_follow),
        selected = HomeApp.get(prefs),
        onSelect = { save(HomeApp, it) },
        onDismiss = close,
    )
    // ChoiceDialog has no show flag, so each choice dialog is composed only while its branch of
    // this when is active.
    when (dialog) {
        SettingsDialog.IME -> ChoiceDialog(
            title = stringResource(R.string.set_ime),
            choices = listOf(
                stringResource(R.string.set_ime_virtual) to IME_ON_VIRTUAL,
                stringResource(R.string.set_ime_primary) to IME_ON_PRIMARY,
            ),
            current = s.imePolicy,
            onPick = { save(DisplayImePolicy, it) },
            onDismiss = close,
        )
        // Each preset is labelled with durationLabel. A stored value that is not in
        // keepAliveChoices leaves no row marked.
        SettingsDialog.KEEP_ALIVE -> ChoiceDialog(
            title = stringResource(R.string.set_keep_alive),
            choices = keepAliveChoices.map { durationLabel(it) to it },
            current = s.keepAlive,
            onPick = { save(KeepAliveSeconds, it) },
            onDismiss = close,
        )
        SettingsDialog.WALLPAPER -> ChoiceDialog(
            title = stringResource(R.string.set_proj_wallpaper),
            choices = listOf(
                stringResource(R.string.set_proj_wallpaper_phone) to WALLPAPER_MODE_PHONE,
                stringResource(R.string.set_proj_wallpaper_custom) to WALLPAPER_MODE_CUSTOM,
            ),
            current = s.wallpaperMode,
            onPick = { mode ->
                if (mode == WALLPAPER_MODE_CUSTOM) {
                    // Choosing custom closes the dialog and opens the image picker. WallpaperMode
                    // only becomes custom in pickWallpaper after an import succeeds, so cancelling
                    // the picker keeps the old mode.
                    dialog = null
                    pickWallpaper.launch("image/*")
                } else {
                    save(WallpaperMode, mode)
                }
            },
            onDismiss = close,
        )
        else -> Unit
    }
}

/**
 * Renders one radio row per choice, marked when its value equals current by ==. There is no
 * confirm button; a tap hands the value straight to onPick.
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    choices: List<Pair<String, T>>,
    current: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    KmDialog(
        onDismissRequest = onDismiss,
        title = title,
        dismissText = stringResource(R.string.btn_cancel),
        content = {
            Column {
                choices.forEach { (label, value) -> KmRadioChoiceRow(label, value == current) { onPick(value) } }
            }
        },
    )
}
