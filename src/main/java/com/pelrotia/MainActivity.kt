/*
 * Hosts the app's single Compose tree and, while started, listens for default-network changes so
 * it can re-provision the launcher. MainActivity registers its network callback in onStart and
 * removes it in onStop. AppRoot keeps a list-based navigation stack: the last entry picks the
 * full-screen page, and an empty list shows a three-tab shell. License state from
 * LicenseController, plus check, update and operation state from HomeViewModel, drives the gating,
 * the to-dos and the dialogs. Pages change by assigning a new list to navStack, and system back
 * pops one entry.
 */
package com.pelrotia

import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrotia.config.ConfigRestore
import com.pelrotia.coreapi.KmLog
import com.pelrotia.deploy.HealthCheckRounds
import com.pelrotia.deploy.LauncherProvisioner
import com.pelrotia.feedback.FeedbackRepository
import com.pelrotia.feedback.FeedbackSubmitter
import com.pelrotia.license.AccountAction
import com.pelrotia.license.LicenseController
import com.pelrotia.license.LicenseUiState
import com.pelrotia.license.TodoKind
import com.pelrotia.license.accountAction
import com.pelrotia.license.decideTodos
import com.pelrotia.telemetry.TelemetryBootstrap
import com.pelrotia.ui.about.AboutScreen
import com.pelrotia.ui.about.LicensesScreen
import com.pelrotia.ui.components.KmScaffold
import com.pelrotia.ui.components.KmTopAppBar
import com.pelrotia.ui.feedback.FeedbackScreen
import com.pelrotia.ui.home.CheckId
import com.pelrotia.ui.home.CheckStatus
import com.pelrotia.ui.home.CrashReportDialog
import com.pelrotia.ui.home.DetailScreen
import com.pelrotia.ui.home.HomeHeroKind
import com.pelrotia.ui.home.HomeScreen
import com.pelrotia.ui.home.HomeViewModel
import com.pelrotia.ui.home.OpDialog
import com.pelrotia.ui.home.coreKeyMissingForCards
import com.pelrotia.ui.home.rootActionsNeedAppRestart
import com.pelrotia.ui.home.shouldPromptRebootAfterUpdate
import com.pelrotia.ui.license.AccountDetailScreen
import com.pelrotia.ui.license.CodeRedeemScreen
import com.pelrotia.ui.license.LoginScreen
import com.pelrotia.ui.license.SubscriptionScreen
import com.pelrotia.ui.log.LogScreen
import com.pelrotia.ui.settings.AppSettingsScreen
import com.pelrotia.ui.settings.MirrorGate
import com.pelrotia.ui.settings.SettingsTab
import com.pelrotia.ui.shortcuts.KeyShortcutEditorScreen
import com.pelrotia.ui.shortcuts.KeyShortcutScreen
import com.pelrotia.ui.shortcuts.KeyShortcutViewModel
import com.pelrotia.ui.theme.KmTheme
import com.pelrotia.ui.update.RebootPromptDialog
import com.pelrotia.ui.update.UpdateDialog
import com.pelrotia.ui.update.UpdateScreen
import com.pelrotia.update.UpdateDecision
import com.pelrotia.util.CrashHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Re-provisions the launcher when the default network changes while the activity is started.
class MainActivity : AppCompatActivity() {
    // Default network captured in onStart; the first onAvailable for that same network is skipped.
    @Volatile private var networkUpAtRegistration: Network? = null

    /**
     * The same instance is passed to registerDefaultNetworkCallback in onStart and to
     * unregisterNetworkCallback in onStop, because unregistering needs that exact object.
     */
    private val launcherNetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The replay of the network captured at registration is consumed as the cookie; a
                // different network is a genuine transition.
                val isInitialReplayOrBlip = network == networkUpAtRegistration
                // The field is cleared on the first callback for any network, so at most one
                // replay is skipped per registration. Example: started on Wi-Fi W, the first
                // onAvailable(W) is skipped; if W later drops and returns, onAvailable(W)
                // provisions. If activeNetwork was null at onStart, the first network to appear
                // provisions.
                networkUpAtRegistration = null
                if (isInitialReplayOrBlip) return
                // Wait until health checks are idle, then re-provision the launcher.
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs on IO in lifecycleScope, so a pending wait is cancelled when the
                    // activity is destroyed. onStop only stops new callbacks and does not cancel
                    // work that has already been launched.
                    HealthCheckRounds.awaitIdle()
                    LauncherProvisioner.ensure(applicationContext, "network", networkReturned = true)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A null intent and a missing extra both read as false. The extra is read on every
        // onCreate, so a recreated activity reopens the Mirror detail again while the extra is
        // still on its intent.
        val reopenMirrorDetail = intent?.getBooleanExtra(EXTRA_REOPEN_MIRROR_DETAIL, false) == true
        // Fire-and-forget: restore the shared config store.
        lifecycleScope.launch(Dispatchers.IO) { ConfigRestore.maybeRestore(applicationContext) }
        TelemetryBootstrap.start(applicationContext)
        setContent {
            KmTheme {
                AppRoot(reopenMirrorDetail)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Guarded - never crash the host on a platform/availability quirk.
        // Capture the current default network so its replayed onAvailable can be skipped.
        try {
            // The !! turns a missing service into an exception, which the catch below logs.
            val cm = getSystemService(ConnectivityManager::class.java)!!
            // Captured before registering so that the first onAvailable, which reports the current
            // default network, can be matched and skipped. The field is volatile because the
            // callbacks run off the main thread.
            networkUpAtRegistration = cm.activeNetwork
            cm.registerDefaultNetworkCallback(launcherNetworkCallback)
        } catch (t: Throwable) {
            // After a failure no callback is registered until the next onStart.
            KmLog.w("KM_LauncherProvision", "network callback unavailable; retries wait for the next foreground", t)
        }
    }

    override fun onStop() {
        // Unregister the network callback before stopping.
        runCatching {
            // runCatching absorbs the error raised when the callback was never registered because
            // onStart failed.
            getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(launcherNetworkCallback)
        }
        super.onStop()
    }
}

/** Intent extra：重新打开镜像详情页。 */
const val EXTRA_REOPEN_MIRROR_DETAIL = "com.pelrotia.extra.REOPEN_MIRROR_DETAIL"

/** The main tabs: Home, Mirror (projection settings) and Account. */
private enum class Tab { HOME, MIRROR, SETTINGS }

/**
 * Everything here held with remember (nav stack, current tab, dialog flags) resets when the
 * activity is recreated. HomeViewModel and KeyShortcutViewModel come from viewModel() and outlive
 * recreation.
 */
@Composable
private fun AppRoot(reopenMirrorDetail: Boolean = false) {
    val ctx = LocalContext.current
    val resources = LocalResources.current
    // Requires LocalContext to be the Activity itself; the cast throws for any other context.
    val activity = ctx as Activity
    // Created once per composition and rebuilt on recreation. Its ui, account and confirming flows
    // feed most of the decisions below.
    val licenseController = remember { LicenseController(activity.applicationContext) }

    val licenseUi by licenseController.ui.collectAsStateWithLifecycle()
    val account by licenseController.account.collectAsStateWithLifecycle()
    val confirming by licenseController.confirming.collectAsStateWithLifecycle()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is replaced if the owner changes. Adding an
    // observer replays events up to the current state, so an already resumed screen gets ON_RESUME
    // at once. Each resume reloads synchronously first and then launches syncNow in the owner's
    // lifecycleScope.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                licenseController.reload()
                lifecycleOwner.lifecycleScope.launch {
                    licenseController.syncNow(activity)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Scoped to the activity's ViewModelStore, so every page here sees the same HomeViewModel and
    // it survives configuration changes.
    val vm: HomeViewModel = viewModel()

    var currentTab by remember { mutableStateOf(Tab.HOME) }
    // These scroll states live here rather than in the tab screens, so switching tabs or opening
    // key shortcuts and coming back keeps the scroll offsets.
    val mirrorScroll = rememberScrollState()
    val keyShortcutsScroll = rememberScrollState()
    // The initializer runs once per composition and reads vm.cards at that moment. If no Mirror
    // card exists yet, the stack starts empty and the extra has no effect.
    var navStack by remember {
        mutableStateOf<List<Nav>>(
            if (reopenMirrorDetail) {
                vm.cards.value.firstOrNull { it.id == CheckId.MIRROR }
                    ?.let { listOf(Nav.Detail(it)) }
                    ?: emptyList()
            } else {
                emptyList()
            },
        )
    }

    // 退出登录后清掉账号相关页面
    LaunchedEffect(licenseUi) {
        // When the account action is SIGN_IN, account pages are dropped. Example: [AccountDetail,
        // Subscription] becomes [], and [About, CodeRedeem] becomes [About].
        if (licenseUi.accountAction() == AccountAction.SIGN_IN) {
            navStack = navStack.withoutAccountPages()
        }
    }
    val transferPrompt by licenseController.transferPrompt.collectAsStateWithLifecycle()
    // The prompt is consumed after Transfer is pushed, so the flag returns to false. The effect
    // reruns only when its key changes, so without consuming it a later true could not push
    // Transfer again.
    LaunchedEffect(transferPrompt) {
        if (transferPrompt) {
            navStack = navStack + Nav.Transfer
            licenseController.consumeTransferPrompt()
        }
    }

    val mirrorLockReason by vm.mirrorLockReason.collectAsStateWithLifecycle()
    val op by vm.op.collectAsStateWithLifecycle()
    val cards by vm.cards.collectAsStateWithLifecycle()
    // Recomputed on each recomposition and passed to the Mirror tab and to both key shortcut
    // pages, so all three use the same gate.
    val settingsGate = MirrorGate.evaluate(
        envReason = mirrorLockReason,
        license = licenseUi,
        coreKeyMissing = coreKeyMissingForCards(cards),
    )
    val requiresSystemRestart = cards.rootActionsNeedAppRestart()
    val mirrorStatus = cards.firstOrNull { it.id == CheckId.MIRROR }?.status
    val mirrorState = cards.firstOrNull { it.id == CheckId.MIRROR }?.mirrorState
    // Only an OK or WARNING Mirror status counts as done. Any other status, or no Mirror card at
    // all, passes false to decideTodos.
    val startupSyncDone = mirrorStatus == CheckStatus.OK || mirrorStatus == CheckStatus.WARNING
    val todoActions = decideTodos(startupSyncDone, licenseUi)

    val updateDecision by vm.update.collectAsStateWithLifecycle()
    // updateDialogVisible is local, but whether the dialog has popped is kept in
    // vm.updateDialogShown. The dialog therefore pops at most once while the ViewModel lives, even
    // across recreation.
    var updateDialogVisible by remember { mutableStateOf(false) }
    var justUpdatedPending by remember { mutableStateOf(false) }
    var rebootPromptVisible by remember { mutableStateOf(false) }
    var rebootPromptShown by remember { mutableStateOf(false) }

    var pendingCrash by remember { mutableStateOf<String?>(null) }
    // 崩溃反馈提交中
    var crashReportSending by remember { mutableStateOf(false) }

    // 读取上次崩溃留下的待反馈日志
    LaunchedEffect(Unit) {
        // Read on IO. A non-null result opens the crash report dialog further down.
        pendingCrash = withContext(Dispatchers.IO) {
            CrashHandler.pendingCrashFor(ctx)
        }
    }
    // 检查更新
    LaunchedEffect(Unit) { vm.checkUpdates() }

    // 拉完版本说明后看是否需要弹框
    LaunchedEffect(updateDecision) {
        val decision = updateDecision
        // Pops only for an Available decision that asks to pop, and only if it has not been shown.
        // The flag is set before showing, so a later decision value cannot pop the dialog twice.
        if (decision is UpdateDecision.Available && decision.shouldPopDialog &&
            !vm.updateDialogShown
        ) {
            vm.updateDialogShown = true
            updateDialogVisible = true
        }
    }
    // 读取是否刚完成更新
    LaunchedEffect(Unit) {
        // Read once on IO. The effect below acts on it only after the Mirror state is known.
        justUpdatedPending = withContext(Dispatchers.IO) {
            CrashHandler.justUpdatedFor(ctx)
        }
    }
    // 刚更新且镜像状态已知：按需弹一次重启提示，然后清除更新标记
    LaunchedEffect(justUpdatedPending, mirrorState) {
        // Waits until the flag is true and mirrorState is non-null. It then clears the stored
        // marker whether or not the prompt appeared, so each update is considered once. Setting
        // justUpdatedPending to false reruns the effect, which then does nothing.
        if (justUpdatedPending && mirrorState != null) {
            if (!rebootPromptShown && shouldPromptRebootAfterUpdate(justUpdatedPending, mirrorState)) {
                rebootPromptShown = true
                rebootPromptVisible = true
            }
            withContext(Dispatchers.IO) {
                CrashHandler.clearJustUpdated(ctx)
            }
            justUpdatedPending = false
        }
    }

    // 系统返回：路由栈非空时出栈
    val topNav = navStack.lastOrNull()
    // Enabled only while a page is on the stack; on the tab shell, back falls through to the
    // default handling.
    BackHandler(enabled = topNav != null) {
        navStack = navStack.dropLast(1)
    }

    // Each branch draws one full page. The dialogs after this when are drawn over whichever page
    // is showing.
    when (topNav) {
        // 详情页
        is Nav.Detail -> {
            // 详情页卡片实时同步 cards，避免状态变化时停留在旧卡片
            val liveCard = cards.firstOrNull { it.id == topNav.card.id } ?: topNav.card
            DetailScreen(
                card = liveCard, vm = vm,
                deployAfterReboot = requiresSystemRestart,
                onLocalRepairCompleted = {
                    val mirrorCard = cards.firstOrNull { it.id == CheckId.MIRROR }
                    if (mirrorCard != null) {
                        // Replaces the current detail with the Mirror card's detail. Example:
                        // [Detail(X)] becomes [Detail(MIRROR)]. Without a Mirror card the stack is
                        // left unchanged.
                        navStack = navStack.dropLast(1) + Nav.Detail(mirrorCard)
                    }
                },
                onOpenAccount = {
                    navStack = emptyList()
                    currentTab = Tab.SETTINGS
                },
                onBack = { navStack = navStack.dropLast(1) },
            )
        }
        // SubScreen gives About, Licenses, Feedback and KeyShortcuts a titled sub-page scaffold
        // with a back action. The other pages are drawn without this wrapper.
        Nav.About -> SubScreen(title = stringResource(R.string.title_about), onBack = { navStack = navStack.dropLast(1) }) { pad ->
            AboutScreen(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(pad),
                onOpenLicenses = { navStack = navStack + Nav.Licenses },
            )
        }
        Nav.Licenses -> SubScreen(title = stringResource(R.string.title_licenses), onBack = { navStack = navStack.dropLast(1) }) { pad ->
            LicensesScreen(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(pad),
            )
        }
        // With no account the reporter email is an empty string. Submitting pops the page.
        Nav.Feedback -> SubScreen(title = stringResource(R.string.title_feedback), onBack = { navStack = navStack.dropLast(1) }) { pad ->
            FeedbackScreen(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(pad),
                reporterEmail = account?.email.orEmpty(),
                onSubmitted = { navStack = navStack.dropLast(1) },
            )
        }
        Nav.UpdateDetail -> UpdateScreen(vm = vm, onSystemBack = { navStack = navStack.dropLast(1) })
        Nav.Logs -> LogScreen(onBack = { navStack = navStack.dropLast(1) })
        // Login and Transfer both open LoginScreen; Transfer starts from WrongDevice instead of
        // licenseUi. Opening the subscription page replaces the login entry through replaceTop,
        // and leaving either way refreshes HomeViewModel.
        Nav.Login -> LoginScreen(controller = licenseController, activity = activity, initialState = licenseUi, onBack = { navStack = navStack.dropLast(1); vm.refresh() }, onOpenSubscription = { navStack = navStack.replaceTop(Nav.Subscription); vm.refresh() })
        Nav.Transfer -> LoginScreen(controller = licenseController, activity = activity, initialState = LicenseUiState.WrongDevice, onBack = { navStack = navStack.dropLast(1); vm.refresh() }, onOpenSubscription = { navStack = navStack.replaceTop(Nav.Subscription); vm.refresh() })
        // Sign-out goes through the controller. Once licenseUi reports SIGN_IN, the effect above
        // strips account pages, including this one.
        Nav.AccountDetail -> AccountDetailScreen(
            info = account,
            state = licenseUi,
            onSubscriptionClick = { navStack = navStack + Nav.Subscription },
            onCodeClick = { navStack = navStack + Nav.CodeRedeem },
            onSignOut = { licenseController.signOut(); vm.refresh() },
            onBack = { navStack = navStack.dropLast(1) },
        )
        Nav.Subscription -> {
            // Covering this page with CodeRedeem removes it from composition. The Unit-keyed
            // effect therefore runs again each time Subscription returns to the top, forcing a
            // recheck sync.
            LaunchedEffect(Unit) { licenseController.syncNow(activity, recheck = true) }
            SubscriptionScreen(
                info = account,
                ui = licenseUi,
                confirming = confirming,
                onAction = { planId ->
                    lifecycleOwner.lifecycleScope.launch {
                        // Launched in the activity's lifecycleScope rather than the page's
                        // composition, so leaving the page does not cancel the checkout.
                        startCheckoutAndOpen(licenseController, activity, planId, ctx, resources)
                    }
                },
                onRedeemCode = { navStack = navStack + Nav.CodeRedeem },
                onSystemBack = { navStack = navStack.dropLast(1) },
            )
        }
        Nav.CodeRedeem -> CodeRedeemScreen(controller = licenseController, activity = activity, onBack = { navStack = navStack.dropLast(1); vm.refresh() })
        Nav.KeyShortcuts -> {
            // Same ViewModel class and owner as in the editor branch, so the list and the editor
            // share one KeyShortcutViewModel instance.
            val keyShortcutVm: KeyShortcutViewModel = viewModel()
            SubScreen(title = stringResource(R.string.key_shortcut_title), onBack = { navStack = navStack.dropLast(1) }) { pad ->
                KeyShortcutScreen(
                    model = keyShortcutVm,
                    onAddClick = { navStack = navStack + Nav.KeyShortcutEdit() },
                    onRuleClick = { keyCode -> navStack = navStack + Nav.KeyShortcutEdit(keyCode) },
                    gate = settingsGate,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(pad),
                    scrollState = keyShortcutsScroll,
                )
            }
        }
        is Nav.KeyShortcutEdit -> {
            val keyShortcutVm: KeyShortcutViewModel = viewModel()
            KeyShortcutEditorScreen(
                keyCode = topNav.keyCode,
                vm = keyShortcutVm,
                onSystemBack = { navStack = navStack.dropLast(1) },
                onSaved = { savedKeyCode ->
                    navStack = navStack.dropLast(1) + Nav.KeyShortcutEdit(savedKeyCode)
                },
                modifier = Modifier.fillMaxWidth(),
                gate = settingsGate,
            )
        }
        // 主 Tab：Scaffold + 底部导航栏
        null -> {
            // The account tab uses the nav_account string as its title, the same string as its
            // navigation label.
            val shellTitle = when (currentTab) {
                Tab.HOME -> stringResource(R.string.app_name)
                Tab.MIRROR -> stringResource(R.string.title_mirror)
                Tab.SETTINGS -> stringResource(R.string.nav_account)
            }
            KmScaffold.Root(
                { KmTopAppBar(shellTitle) },
                {
                    NavigationBar {
                        NavigationBarItem(
                            selected = currentTab == Tab.HOME,
                            onClick = { currentTab = Tab.HOME },
                            icon = { Icon(Icons.Outlined.Home, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_home)) },
                        )
                        NavigationBarItem(
                            selected = currentTab == Tab.MIRROR,
                            onClick = { currentTab = Tab.MIRROR },
                            icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_mirror)) },
                        )
                        NavigationBarItem(
                            selected = currentTab == Tab.SETTINGS,
                            onClick = {
                                currentTab = Tab.SETTINGS
                                lifecycleOwner.lifecycleScope.launch {
                                    // syncNow is launched on every tap of the account tab,
                                    // including taps while it is already selected.
                                    licenseController.syncNow(activity)
                                }
                            },
                            icon = { Icon(Icons.Outlined.AccountCircle, contentDescription = null) },
                            label = { Text(stringResource(R.string.nav_account)) },
                        )
                    }
                },
            ) { padding ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(padding),
                ) {
                    when (currentTab) {
                        Tab.HOME -> {
                            val action = licenseUi.accountAction()
                            HomeScreen(
                                vm,
                                { card -> navStack = navStack + Nav.Detail(card) },
                                { kind ->
                                    when (kind) {
                                        // SIGN_IN clears all pages and switches to the account
                                        // tab. RENEW pushes Subscription, and other hero kinds do
                                        // nothing.
                                        HomeHeroKind.SIGN_IN -> {
                                            navStack = emptyList()
                                            currentTab = Tab.SETTINGS
                                        }
                                        HomeHeroKind.RENEW -> navStack = navStack + Nav.Subscription
                                        else -> {}
                                    }
                                },
                                todoActions,
                                { kind ->
                                    when (kind) {
                                        // Both renewal to-dos push Subscription.
                                        TodoKind.RENEW_SOON,
                                        TodoKind.RENEW_EXPIRED -> navStack = navStack + Nav.Subscription
                                    }
                                },
                                action,
                            )
                        }
                        Tab.MIRROR -> SettingsTab(
                            settingsGate,
                            Modifier.fillMaxWidth(),
                            mirrorScroll,
                            { navStack = navStack + Nav.KeyShortcuts },
                        )
                        // The six callbacks each push one page, in this order: update detail,
                        // about, logs, feedback, login and account detail.
                        Tab.SETTINGS -> AppSettingsScreen(
                            Modifier.fillMaxWidth(),
                            licenseUi,
                            account,
                            updateDecision,
                            { navStack = navStack + Nav.UpdateDetail },
                            { navStack = navStack + Nav.About },
                            { navStack = navStack + Nav.Logs },
                            { navStack = navStack + Nav.Feedback },
                            { navStack = navStack + Nav.Login },
                            { navStack = navStack + Nav.AccountDetail },
                        )
                    }
                }
            }
        }
    }

    // 操作进度弹框
    op?.let { o ->

        OpDialog(
            state = o,
            onReboot = {
                vm.reboot("after_deploy")
            },
            onClose = { vm.dismissOp() },
        )
    }

    // 启动崩溃检测出的待反馈日志
    val crashLog = pendingCrash
    // Shown whenever a pending crash log was read, over any page or tab.
    if (crashLog != null) {
        val accountEmailForCrash = account?.email.orEmpty()
        CrashReportDialog(
            sending = crashReportSending,
            accountEmail = accountEmailForCrash,
            onSend = { email ->
                val appCtx = activity.applicationContext
                val started = FeedbackSubmitter.submit(
                    context = ctx,
                    type = "crash",
                    title = CrashHandler.titleOf(crashLog),
                    description = crashLog,
                    email = email,
                    incidentAtMs = CrashHandler.incidentAtMs(crashLog),
                ) { result ->
                    crashReportSending = false
                    // pendingCrash is cleared on both outcomes so the dialog closes, but the
                    // stored crash is cleared only on Ok. A failed send leaves it stored.
                    pendingCrash = null
                    val sent = result is FeedbackRepository.Result.Ok
                    if (sent) CrashHandler.clear(appCtx)
                    // Uses the application context, which stays valid if the result arrives after
                    // this activity is gone.
                    Toast.makeText(
                        appCtx,
                        appCtx.getString(
                            if (sent) R.string.feedback_sent else R.string.feedback_failed,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                if (started) crashReportSending = true
            },
            onDismiss = {
                CrashHandler.clear(ctx)
                pendingCrash = null
            },
        )
    }

    // 版本说明弹框 —— LaunchedEffect 决定何时弹
    if (updateDialogVisible) {
        // Checked again because updateDialogVisible can stay true while the decision changes. If
        // the decision is no longer Available, nothing is drawn.
        val decision = updateDecision
        if (decision is UpdateDecision.Available) {

            UpdateDialog(
                release = decision.release,
                forced = decision.forced,
                onUpdate = {
                    updateDialogVisible = false
                    navStack = navStack + Nav.UpdateDetail
                    vm.startUpdate()
                },
                onLater = {
                    updateDialogVisible = false
                    vm.dismissUpdate()
                },
            )
        }
    }
    // 更新到新版本后：请求重启
    if (rebootPromptVisible) {
        // Later only hides the prompt. rebootPromptShown keeps it from reopening within this
        // composition.
        RebootPromptDialog(
            onReboot = {
                rebootPromptVisible = false
                vm.reboot("after_update")
            },
            onLater = { rebootPromptVisible = false },
        )
    }
}

@Composable
private fun SubScreen(
    title: String,
    onBack: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Every sub-page passes its title, back action and padded content to KmScaffold.Sub in the
    // same way.
    KmScaffold.Sub(title, onBack, content = content)
}

/** 替换栈顶；若下一层已经是 [next]，则直接退回到它。 */
private fun List<Nav>.replaceTop(next: Nav): List<Nav> {
    // Example: [A, Subscription, Login] with next = Subscription returns [A, Subscription], with
    // no duplicate entry. [A, Login] returns [A, Subscription], and an empty list returns [next].
    val alreadyBelow = dropLast(1).lastOrNull() == next
    val base = dropLast(1)
    if (alreadyBelow) {
        return base
    }
    return base + next
}

/**
 * Removes every occurrence of the three account pages and keeps the rest in order; Login and
 * Transfer entries stay.
 */
private fun List<Nav>.withoutAccountPages(): List<Nav> =
    filter { it != Nav.AccountDetail && it != Nav.Subscription && it != Nav.CodeRedeem }
