/*
 * Defines the app's navigation graph and the pane logic that splits the back stack on wide
 * layouts. paneFrame reduces the stack to screen entries and finds the last list-kind entry.
 * Unless a flow is on top, it puts that entry in the list pane and makes the entry above it the
 * root of the detail pane. ListOrPlaceholder shows a placeholder in place of a list that sits in
 * the pane. PaneList opens routes so that they replace the detail beside the list. The send and
 * replace flows are nested graphs whose screens share a view model looked up from the graph entry.
 * Results go back one level through the previous entry's savedStateHandle under two string keys.
 */
package com.melrora.wallet.ui.navigation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.ui.activity.ActivityScreen
import com.melrora.wallet.ui.activity.TxDetailScreen
import com.melrora.wallet.ui.adaptive.DetailPlaceholder
import com.melrora.wallet.ui.addressbook.AddressBookFormScreen
import com.melrora.wallet.ui.addressbook.AddressBookScreen
import com.melrora.wallet.ui.asset.AssetDetailScreen
import com.melrora.wallet.ui.assets.AddCustomTokenScreen
import com.melrora.wallet.ui.assets.ManageAssetsScreen
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.home.HomeScreen
import com.melrora.wallet.ui.lock.ResetWalletPage
import com.melrora.wallet.ui.onboarding.CreateWalletScreen
import com.melrora.wallet.ui.onboarding.ImportWalletScreen
import com.melrora.wallet.ui.replace.ReplaceResultScreen
import com.melrora.wallet.ui.replace.ReplaceReviewScreen
import com.melrora.wallet.ui.replace.ReplaceViewModel
import com.melrora.wallet.ui.send.SendAmountScreen
import com.melrora.wallet.ui.send.SendRecipientScreen
import com.melrora.wallet.ui.send.SendResultScreen
import com.melrora.wallet.ui.send.SendReviewScreen
import com.melrora.wallet.ui.send.SendScanScreen
import com.melrora.wallet.ui.send.SendViewModel
import com.melrora.wallet.ui.settings.AboutScreen
import com.melrora.wallet.ui.settings.ChangePasscodeScreen
import com.melrora.wallet.ui.settings.CurrencyPickerScreen
import com.melrora.wallet.ui.settings.LanguagePickerScreen
import com.melrora.wallet.ui.settings.LicenseTextScreen
import com.melrora.wallet.ui.settings.LicensesScreen
import com.melrora.wallet.ui.settings.OpenSourceLicense
import com.melrora.wallet.ui.settings.RecoveryPhraseScreen
import com.melrora.wallet.ui.settings.SettingsScreen
import com.melrora.wallet.ui.settings.SettingsSection
import com.melrora.wallet.ui.wallets.DeleteWalletScreen
import com.melrora.wallet.ui.wallets.PrivateKeysScreen
import com.melrora.wallet.ui.wallets.VerifyBackupScreen
import com.melrora.wallet.ui.wallets.WalletDetailScreen
import com.melrora.wallet.ui.wallets.WalletsScreen
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlin.reflect.KClass

/** The shell's pane accounting for the current back stack. */
val LocalPaneFrame: ProvidableCompositionLocal<PaneFrame> =
    compositionLocalOf<PaneFrame> { error("PaneFrame not provided") }

/** Requests raised by the shell (keyboard shortcuts) for the screens to act on. */
val LocalShellRequests: ProvidableCompositionLocal<ShellRequests> =
    staticCompositionLocalOf<ShellRequests> { error("ShellRequests not provided") }

/** The kept scroll positions of the tab roots. */
val LocalTabScrollStates: ProvidableCompositionLocal<TabScrollStates> =
    staticCompositionLocalOf<TabScrollStates> { error("TabScrollStates not provided") }

/** Saved-state key of an address-book form result handed back to the screen below the form. */
private const val FORM_RESULT = "addressBookFormResult"

/** Saved-state key telling Settings that the passcode was just changed. */
private const val PASSCODE_CHANGED = "passcodeChanged"

/** Route classes of the screens shown in the list pane. */
private val listRoutes: List<KClass<*>> =
    listOf(HomeTab::class, ActivityTab::class, SettingsTab::class, ManageAssets::class, AddressBookList::class)

/** Route classes of the flows, which take the whole window. */
private val flowRoutes: List<KClass<*>> = listOf(
    AddWalletCreate::class, AddWalletImport::class, ResetWallet::class,
    SendRecipient::class, SendScan::class, SendAmount::class, SendReview::class, SendResult::class,
    ReplaceReview::class, ReplaceResult::class,
)

/** The controller's back stack, graph entries included. */
fun backStack(nav: NavHostController): StateFlow<List<NavBackStackEntry>> = nav.currentBackStack

/** The composable entries of [backStack]; the graph entries are dropped. */
fun screens(backStack: List<NavBackStackEntry>): List<NavBackStackEntry> =
    backStack.filter { it.destination !is NavGraph }

/** True when [entry] is the root of one of the tabs. */
fun isTabRoot(entry: NavBackStackEntry): Boolean =
    TopLevelDestination.entries.any { entry.destination.hasRoute(it.routeClass) }

/** The tab whose root is the last tab root in [screens]; the wallet tab before any is there. */
fun owningTab(screens: List<NavBackStackEntry>): TopLevelDestination {
    // Searches from the top of the stack, so a tab root pushed later owns the stack. For example,
    // ActivityTab opened above HomeTab makes the activity tab the owner. With no tab root at all,
    // WALLET is returned.
    val root = screens.lastOrNull { isTabRoot(it) } ?: return TopLevelDestination.WALLET
    // first cannot throw here, because root already matched a tab's route class in isTabRoot.
    return TopLevelDestination.entries.first { root.destination.hasRoute(it.routeClass) }
}

/** The pane [entry] belongs to, by its route. */
fun paneKind(entry: NavBackStackEntry): PaneKind = when {
    // List routes are checked before flow routes. Any route on neither list, which includes every
    // detail screen, is DETAIL.
    listRoutes.any { entry.destination.hasRoute(it) } -> PaneKind.LIST
    flowRoutes.any { entry.destination.hasRoute(it) } -> PaneKind.FLOW
    else -> PaneKind.DETAIL
}

/**
 * Two panes when [twoPane] allows them, a list is on the stack and no flow is on top. The list
 * pane then shows the last list entry, and the entry just above it is the root of the detail pane.
 */
fun paneFrame(backStack: List<NavBackStackEntry>, twoPane: Boolean, listStates: SaveableStateHolder): PaneFrame {
    // Graph entries such as SendFlow are dropped first, so the indices below count only screens.
    val screens = screens(backStack)
    val top = screens.lastOrNull()
    // Is -1 when no list entry is on the stack, which makes split false.
    val listIndex = screens.indexOfLast { paneKind(it) == PaneKind.LIST }
    // Example: [HomeTab, AssetDetail, TxDetail] with twoPane gives listIndex 0 and a DETAIL top,
    // so split is true. Pushing SendRecipient makes the top FLOW, so split is false and the frame
    // falls back to a single pane.
    val split = twoPane && top != null && paneKind(top) != PaneKind.FLOW && listIndex >= 0
    // Both ids are null when not split. When the list entry is itself the top, listIndex + 1 is
    // past the end, so paneRootId is null.
    return PaneFrame(
        twoPane = split,
        listEntry = screens.getOrNull(listIndex)?.takeIf { split },
        paneRootId = screens.getOrNull(listIndex + 1)?.id?.takeIf { split },
        listStates = listStates,
    )
}

/**
 * Creates one lazy list state each for the wallet and activity tabs and a scroll state for
 * settings, and bundles them. remember keyed on the three returns the same holder while they stay
 * the same. PaneList passes these to the tab roots, so a tab's scroll position outlives the tab
 * screen's own composition as long as the caller stays composed.
 */
@Composable
fun rememberTabScrollStates(): TabScrollStates {
    val wallet = rememberLazyListState()
    val activity = rememberLazyListState()
    val settings = rememberScrollState()
    return remember(wallet, activity, settings) { TabScrollStates(wallet, activity, settings) }
}

/** The wallet's routes: the three tabs, their lists and details, and the flows. */
@Composable
fun WalletNavHost(nav: NavHostController, modifier: Modifier = Modifier) {
    // HomeTab is the start destination. Routes are type-safe classes and objects, and each screen
    // reads its arguments back with toRoute.
    NavHost(navController = nav, startDestination = HomeTab, modifier = modifier) {
        // A list shown in the list pane leaves a placeholder here. The entry is ignored; each
        // placeholder shows just a fixed string.
        composable<HomeTab> { entry ->
            ListOrPlaceholder(entry, nav) {
                // The string is read inside the placeholder lambda because stringResource is
                // composable.
                DetailPlaceholder(
                    stringResource(id = R.string.home_detail_placeholder),
                )
            }
        }
        composable<ActivityTab> { entry ->
            ListOrPlaceholder(entry, nav) {
                DetailPlaceholder(
                    stringResource(id = R.string.activity_detail_placeholder),
                )
            }
        }
        composable<SettingsTab> { entry ->
            ListOrPlaceholder(entry, nav) {
                DetailPlaceholder(
                    stringResource(id = R.string.settings_detail_placeholder),
                )
            }
        }
        composable<ManageAssets> { entry ->
            ListOrPlaceholder(entry, nav) {
                // Unlike the other placeholders, this one also offers a button that pushes
                // AddCustomToken with a plain navigate, without any popUpTo.
                DetailPlaceholder(stringResource(R.string.asset_manage_detail_placeholder)) {
                    // Icon size and gap come from ButtonDefaults so the icon and label line up like
                    // a standard Material button with icon.
                    Button(onClick = { nav.navigate(AddCustomToken()) }) {
                        Icon(
                            imageVector = Icons.Rounded.Add,
                            contentDescription = null,
                            modifier = Modifier.size(size = ButtonDefaults.IconSize),
                        )
                        Spacer(modifier = Modifier.width(width = ButtonDefaults.IconSpacing))
                        Text(text = stringResource(id = R.string.a11y_add_custom_token))
                    }
                }
            }
        }
        composable<AddressBookList> { entry ->
            ListOrPlaceholder(entry, nav) {
                DetailPlaceholder(
                    stringResource(id = R.string.settings_address_book_detail_placeholder),
                )
            }
        }
        // Transactions and send are opened with a plain navigate, so they stack above this detail
        // instead of replacing it.
        composable<AssetDetail> { entry ->
            AssetDetailScreen(
                assetId = entry.toRoute<AssetDetail>().assetId,
                onBack = { nav.popBackStack() },
                onOpenTx = { nav.navigate(TxDetail(it.asset.id, it.id)) },
                onSend = { nav.navigate(SendFlow(it)) },
            )
        }
        composable<TxDetail> { entry ->
            val route = entry.toRoute<TxDetail>()
            // AddressBookForm's onDone writes the result into this entry's own savedStateHandle.
            // onFormResultShown sets it back to null so it is shown once.
            val formResult by entry.savedStateHandle.getStateFlow<String?>(FORM_RESULT, null).collectAsState()
            // The replacement kind travels as its enum name, and replaceViewModel parses it back
            // with valueOf.
            TxDetailScreen(
                assetId = route.assetId,
                recordId = route.recordId,
                onBack = { nav.popBackStack() },
                onReplace = { record, kind -> nav.navigate(ReplaceFlow(record.asset.id, record.id, kind.name)) },
                onSaveAddress = { networkId, address -> nav.navigate(AddressBookForm(networkId = networkId, address = address)) },
                formResult = formResult,
                onFormResultShown = { entry.savedStateHandle[FORM_RESULT] = null },
            )
        }
        // Both callbacks only pop, so nothing is handed back to the screen below.
        composable<AddCustomToken> { entry ->
            val route = entry.toRoute<AddCustomToken>()
            AddCustomTokenScreen(
                prefillNetworkId = route.networkId,
                prefillContract = route.contract,
                onBack = { nav.popBackStack() },
                onAdded = { nav.popBackStack() },
            )
        }
        composable<WalletsList> {
            WalletsScreen(
                onBack = { nav.popBackStack() },
                onOpenWallet = { nav.navigate(WalletDetail(it.id)) },
                onCreateWallet = { nav.navigate(AddWalletCreate) },
                onImportWallet = { nav.navigate(AddWalletImport) },
            )
        }
        // Each action pushes a route carrying the same walletId.
        composable<WalletDetail> { entry ->
            val walletId = entry.toRoute<WalletDetail>().walletId
            WalletDetailScreen(
                walletId = walletId,
                onBack = { nav.popBackStack() },
                onPrivateKeys = { nav.navigate(PrivateKeys(walletId)) },
                onRecoveryPhrase = { nav.navigate(RecoveryPhrase(walletId)) },
                onVerifyBackup = { nav.navigate(VerifyBackup(walletId)) },
                onDelete = { nav.navigate(DeleteWallet(walletId)) },
            )
        }
        // An added wallet becomes the active one, and the shell then moves to it.
        composable<AddWalletCreate> {
            CreateWalletScreen(onBack = { nav.popBackStack() }, onConfirmed = { nav.popBackStack() }, addWallet = true)
        }
        composable<AddWalletImport> {
            ImportWalletScreen(onClose = { nav.popBackStack() }, onImported = { nav.popBackStack() }, addWallet = true)
        }
        // onDeleted pops to WalletsList and keeps it, which removes this screen and the deleted
        // wallet's detail together. If WalletsList is not on the stack, popBackStack does nothing.
        composable<DeleteWallet> { entry ->
            DeleteWalletScreen(
                walletId = entry.toRoute<DeleteWallet>().walletId,
                onCancel = { nav.popBackStack() },
                onDeleted = { nav.popBackStack<WalletsList>(inclusive = false) },
            )
        }
        composable<PrivateKeys> { entry ->
            PrivateKeysScreen(walletId = entry.toRoute<PrivateKeys>().walletId, onBack = { nav.popBackStack() })
        }
        composable<RecoveryPhrase> { entry ->
            RecoveryPhraseScreen(onBack = { nav.popBackStack() }, walletId = entry.toRoute<RecoveryPhrase>().walletId)
        }
        composable<VerifyBackup> { entry ->
            VerifyBackupScreen(walletId = entry.toRoute<VerifyBackup>().walletId, onClose = { nav.popBackStack() })
        }
        composable<ChangePasscode> {
            // The flag is written before the pop. After the pop, previousBackStackEntry would
            // point at a different entry.
            ChangePasscodeScreen(
                onBack = { nav.popBackStack() },
                onChanged = {
                    nav.previousBackStackEntry?.savedStateHandle?.set(PASSCODE_CHANGED, true)
                    nav.popBackStack()
                },
            )
        }
        composable<CurrencyPicker> { CurrencyPickerScreen(onBack = { nav.popBackStack() }) }
        composable<LanguagePicker> { LanguagePickerScreen(onBack = { nav.popBackStack() }) }
        composable<About> { AboutScreen(onBack = { nav.popBackStack() }, onLicenses = { nav.navigate(Licenses) }) }
        composable<Licenses> {
            // A license is identified by its enum name. LicenseText turns it back with valueOf,
            // which throws on an unknown name.
            LicensesScreen(onBack = { nav.popBackStack() }, onOpenLicense = { nav.navigate(LicenseText(it.name)) })
        }
        composable<LicenseText> { entry ->
            LicenseTextScreen(
                license = OpenSourceLicense.valueOf(entry.toRoute<LicenseText>().licenseId),
                onBack = { nav.popBackStack() },
            )
        }
        composable<AddressBookForm> { entry ->
            val route = entry.toRoute<AddressBookForm>()
            // Uses the same order as ChangePasscode: the result goes into the entry below first,
            // then this form pops.
            AddressBookFormScreen(
                entryId = route.entryId,
                prefillNetworkId = route.networkId,
                prefillAddress = route.address,
                onBack = { nav.popBackStack() },
                onDone = { result ->
                    // Handed to the screen below, which shows it once.
                    nav.previousBackStackEntry?.savedStateHandle?.set(FORM_RESULT, result)
                    nav.popBackStack()
                },
            )
        }
        composable<ResetWallet> {
            // ResetWallet is one of the flow routes, so it always takes the whole window.
            ResetWalletPage(requireAuthentication = true, onCancel = { nav.popBackStack() })
        }
        // One SendViewModel serves the whole flow; it lives in the flow's graph entry.
        navigation<SendFlow>(startDestination = SendRecipient) {
            // Receives address-book results in the same way as TxDetail. Closing pops the SendFlow
            // graph inclusively, which removes every send step together with the graph entry.
            composable<SendRecipient> { entry ->
                val formResult by entry.savedStateHandle.getStateFlow<String?>(FORM_RESULT, null).collectAsState()
                SendRecipientScreen(
                    viewModel = sendViewModel(entry, nav),
                    onClose = { nav.popBackStack<SendFlow>(inclusive = true) },
                    onScan = { nav.navigate(SendScan) },
                    onContinue = { nav.navigate(SendAmount) },
                    onAddToAddressBook = { networkId, address ->
                        nav.navigate(AddressBookForm(networkId = networkId, address = address))
                    },
                    formResult = formResult,
                    onFormResultShown = { entry.savedStateHandle[FORM_RESULT] = null },
                )
            }
            // Back from scanning pops only the scanner and returns to the recipient step, which
            // shares the same view model.
            composable<SendScan> { entry ->
                SendScanScreen(viewModel = sendViewModel(entry, nav), onBack = { nav.popBackStack() })
            }
            composable<SendAmount> { entry ->
                SendAmountScreen(
                    viewModel = sendViewModel(entry, nav),
                    onBack = { nav.popBackStack() },
                    onReview = { nav.navigate(SendReview) },
                )
            }
            composable<SendReview> { entry ->
                SendReviewScreen(
                    viewModel = sendViewModel(entry, nav),
                    onBack = { nav.popBackStack() },
                    onResult = { nav.navigate(SendResult) },
                )
            }
            // Done pops the whole flow, just as closing from the recipient step does.
            composable<SendResult> { entry ->
                SendResultScreen(
                    viewModel = sendViewModel(entry, nav),
                    onDone = { nav.popBackStack<SendFlow>(inclusive = true) },
                )
            }
        }
        // Likewise one ReplaceViewModel for the replace flow.
        navigation<ReplaceFlow>(startDestination = ReplaceReview) {
            // Back on the first replace step leaves the whole flow, not just this screen.
            composable<ReplaceReview> { entry ->
                ReplaceReviewScreen(
                    viewModel = replaceViewModel(entry, nav),
                    onBack = { nav.popBackStack<ReplaceFlow>(inclusive = true) },
                    onResult = { nav.navigate(ReplaceResult) },
                )
            }
            // Shares the review step's view model through the same ReplaceFlow graph entry.
            composable<ReplaceResult> { entry ->
                ReplaceResultScreen(
                    viewModel = replaceViewModel(entry, nav),
                    onDone = { nav.popBackStack<ReplaceFlow>(inclusive = true) },
                )
            }
        }
    }
}

/** The list screen of [entry], or [placeholder] in its place while the list pane shows it. */
@Composable
private fun ListOrPlaceholder(
    entry: NavBackStackEntry,
    nav: NavHostController,
    placeholder: @Composable (NavBackStackEntry) -> Unit,
) {
    // The choice is made on each recomposition, because LocalPaneFrame is a compositionLocalOf
    // that changes with the stack.
    if (LocalPaneFrame.current.listInPane(entry)) placeholder(entry) else PaneList(entry, nav)
}

/**
 * The list screen for [entry]. With two panes, what it opens replaces the detail beside it, and the
 * row of that detail is shown selected.
 */
@Composable
fun PaneList(entry: NavBackStackEntry, nav: NavHostController) {
    // The frame decides whether this list is in the pane. The scroll states keep each tab root's
    // position.
    val frame = LocalPaneFrame.current
    val scroll = LocalTabScrollStates.current
    // Collected here so that the selected row follows the detail pane as entries are pushed and
    // popped.
    val stack by nav.currentBackStack.collectAsState()
    // The lookup runs only while this list is in the list pane. Otherwise it is null and no row is
    // drawn as selected.
    val paneRoot = stack.firstOrNull { it.id == frame.paneRootId }?.takeIf { frame.listInPane(entry) }
    // In the list pane, popUpTo this list's destination clears everything above the list, so the
    // new detail replaces the old one. Example: [HomeTab, AssetDetail(a)] then opening
    // AssetDetail(b) gives [HomeTab, AssetDetail(b)]. In a single pane, it is a normal push.
    val open: (Any) -> Unit = { route ->
        nav.navigate(route) {
            if (frame.listInPane(entry)) popUpTo(entry.destination.id)
        }
    }
    val destination = entry.destination
    when {
        // Send, wallet actions and manage assets use a plain navigate rather than open, so they
        // push above whatever is showing.
        destination.hasRoute(HomeTab::class) -> {
            // ShellRequests is read from a static local. Its send flag is cleared through the
            // handled callback once HomeScreen has opened the picker.
            val requests = LocalShellRequests.current
            HomeScreen(
                onOpenAsset = { open(AssetDetail(it.id)) },
                onSend = { nav.navigate(SendFlow(it.id)) },
                onManageAssets = { nav.navigate(ManageAssets) },
                onManageWallets = { nav.navigate(WalletsList) },
                onCreateWallet = { nav.navigate(AddWalletCreate) },
                onImportWallet = { nav.navigate(AddWalletImport) },
                selectedAssetId = paneRoot?.takeIf { it.destination.hasRoute(AssetDetail::class) }?.toRoute<AssetDetail>()?.assetId,
                listState = scroll.wallet,
                sendRequested = requests.send,
                onSendRequestHandled = { requests.send = false },
            )
        }
        // The selected transaction is taken from the detail pane's root only when that root is a
        // TxDetail.
        destination.hasRoute(ActivityTab::class) -> ActivityScreen(
            onOpenTx = { open(TxDetail(it.asset.id, it.id)) },
            selectedRecordId = paneRoot?.takeIf { it.destination.hasRoute(TxDetail::class) }?.toRoute<TxDetail>()?.recordId,
            listState = scroll.activity,
        )
        destination.hasRoute(SettingsTab::class) -> {
            // ChangePasscode sets this flag in this entry before popping. It goes back to false
            // once the screen has shown the notice.
            val passcodeChanged by entry.savedStateHandle.getStateFlow(PASSCODE_CHANGED, false).collectAsState()
            // Reset uses a plain navigate because it is a full-window flow. Every other row uses
            // open, so it replaces the detail pane.
            SettingsScreen(
                onChangePasscode = { open(ChangePasscode) },
                onRecoveryPhrase = { open(RecoveryPhrase()) },
                onLanguagePicker = { open(LanguagePicker) },
                onAbout = { open(About) },
                onReset = { nav.navigate(ResetWallet) },
                onAddressBook = { open(AddressBookList) },
                passcodeChanged = passcodeChanged,
                onPasscodeChangedShown = { entry.savedStateHandle[PASSCODE_CHANGED] = false },
                onManageAssets = { open(ManageAssets) },
                onCurrencyPicker = { open(CurrencyPicker) },
                onWallets = { open(WalletsList) },
                selected = paneRoot?.let(::settingsSection),
                scrollState = scroll.settings,
            )
        }
        // ManageAssets is itself a list route, so the details it opens replace one another in the
        // same way.
        destination.hasRoute(ManageAssets::class) -> ManageAssetsScreen(
            onBack = { nav.popBackStack() },
            onAddCustomToken = { networkId, contract -> open(AddCustomToken(networkId, contract)) },
            onOpenAsset = { open(AssetDetail(it)) },
        )
        destination.hasRoute(AddressBookList::class) -> {
            // AddressBookForm's onDone writes the result here, and it is cleared after it has been
            // shown once.
            val formResult by entry.savedStateHandle.getStateFlow<String?>(FORM_RESULT, null).collectAsState()
            // An edit form in the detail pane highlights its entry. A new-entry form has a null
            // entryId, so nothing is selected.
            AddressBookScreen(
                onBack = { nav.popBackStack() },
                onAdd = { open(AddressBookForm()) },
                onEdit = { open(AddressBookForm(entryId = it.id)) },
                formResult = formResult,
                onFormResultShown = { entry.savedStateHandle[FORM_RESULT] = null },
                selectedEntryId = paneRoot?.takeIf { it.destination.hasRoute(AddressBookForm::class) }
                    ?.toRoute<AddressBookForm>()?.entryId,
            )
        }
    }
}

/** The Settings row that opened [paneRoot], if any. */
private fun settingsSection(paneRoot: NavBackStackEntry): SettingsSection? {
    // Maps the detail pane's root route to the Settings row to highlight. Any other route gives
    // null.
    val destination = paneRoot.destination
    return when {
        destination.hasRoute(WalletsList::class) -> SettingsSection.WALLETS
        destination.hasRoute(ChangePasscode::class) -> SettingsSection.CHANGE_PASSCODE
        destination.hasRoute(RecoveryPhrase::class) -> SettingsSection.RECOVERY_PHRASE
        destination.hasRoute(ManageAssets::class) -> SettingsSection.MANAGE_ASSETS
        destination.hasRoute(AddressBookList::class) -> SettingsSection.ADDRESS_BOOK
        destination.hasRoute(CurrencyPicker::class) -> SettingsSection.CURRENCY
        destination.hasRoute(LanguagePicker::class) -> SettingsSection.LANGUAGE
        destination.hasRoute(About::class) -> SettingsSection.ABOUT
        destination.hasRoute(ResetWallet::class) -> SettingsSection.RESET
        else -> null
    }
}

/** The flow's [SendViewModel], kept in the [SendFlow] graph entry. */
@Composable
private fun sendViewModel(entry: NavBackStackEntry, nav: NavHostController): SendViewModel {
    // remember keeps the lookup for this screen entry. getBackStackEntry throws when SendFlow is
    // not on the stack. Every step looks up the same graph entry, so all of them share one model.
    val flow = remember(entry) { nav.getBackStackEntry<SendFlow>() }
    // checkNotNull makes a route whose asset id is not in the repository fail with
    // IllegalStateException while the model is being built.
    return containerViewModel(owner = flow) { container ->
        SendViewModel(
            initialAsset = checkNotNull(container.repository.asset(flow.toRoute<SendFlow>().assetId)),
            service = container.walletService,
            repository = container.repository,
            wallet = container.wallets.bindActive(),
            fiat = container.settingsStore.settings.map { it.fiatCurrency },
            addressBook = container.addressBook,
        )
    }
}

/** The flow's [ReplaceViewModel], kept in the [ReplaceFlow] graph entry. */
@Composable
private fun replaceViewModel(entry: NavBackStackEntry, nav: NavHostController): ReplaceViewModel {
    // The same graph-entry lookup as in sendViewModel, here for ReplaceFlow.
    val flow = remember(entry) { nav.getBackStackEntry<ReplaceFlow>() }
    return containerViewModel(owner = flow) { container ->
        val route = flow.toRoute<ReplaceFlow>()
        // valueOf throws IllegalArgumentException when the kind name is not a ReplacementKind,
        // such as one written by TxDetail's onReplace that does not match.
        ReplaceViewModel(
            assetId = route.assetId,
            recordId = route.recordId,
            kind = ReplacementKind.valueOf(route.kind),
            service = container.walletService,
            repository = container.repository,
            wallet = container.wallets.bindActive(),
            fiat = container.settingsStore.settings.map { it.fiatCurrency },
            addressBook = container.addressBook,
        )
    }
}
