/*
 * Holds and draws the desktop program's main window. AppRootState keeps every observable holder in
 * one object; SelnoTraApp remembers it once per OfflineStore, so later writes to a holder
 * recompose every screen that reads it. Until a user is signed in or the Technik area is unlocked
 * by PIN, only the login form is drawn. After that, the sidebar's items go through navigate, which
 * sets the screen, scope and overlay flags. The content area then shows the import chooser, one
 * overlay, or the current screen, in that order of precedence. Sign-in, PIN unlock, logout,
 * language, theme and shop-server login all write to the same shared holders.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CustomerProfiles
import com.selnotra.app.domain.ShopInbox
import com.selnotra.app.license.CustomerDeviceData
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LegalCopy
import com.selnotra.app.domain.LicenseCheck
import com.selnotra.app.domain.LM
import com.selnotra.app.domain.LoginThrottle
import java.time.LocalTime
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseConfig
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ShopFloor
import com.selnotra.app.domain.formatMinutes
import com.selnotra.app.domain.UserMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * The whole state of the main screen in one place, so each screen is handed the same holders.
 * Created once per store; every field is observable.
 */
internal class AppRootState(val store: OfflineStore, val serverScope: CoroutineScope, customerLicense: Boolean) {
    // Navigation
    val screen = mutableStateOf(AppScreen.DASHBOARD)
    /**
     * The sidebar marks the item whose key equals this value. "dashboard" is the key of the home
     * item in every area, so logout resets the highlight to it.
     */
    val navKey = mutableStateOf("dashboard")
    /**
     * navigate adds one to this on every move. The SETTINGS screen is wrapped in key(navTick), so
     * each navigation builds SettingsScreen afresh and drops its remembered state, even when the
     * same settings item is clicked twice.
     */
    val navTick = mutableStateOf(0)
    /**
     * navigate copies this from DesktopNavTarget.Open.orders. On ORDERS, REQUESTS shows the header
     * "Anfragen" and any other scope shows "Aufträge".
     */
    val orderScope = mutableStateOf(DesktopOrderScope.ALL)
    /**
     * navigate sets this from the target on every Open move. SettingsScreen receives it as the
     * page to start on.
     */
    val settingsStart = mutableStateOf(SettingsPage.HUB)
    /**
     * Only the "pricing-check" item sets this to true. It opens the same SETTINGS screen as
     * "settings", with this flag passed along.
     */
    val pricingCheckStart = mutableStateOf(false)
    /**
     * While this is true, the chooser replaces every overlay and screen, and the page header is
     * hidden. Every Open, Customers, Invoices and AddOns move sets it back to false.
     */
    val showImportChooser = mutableStateOf(false)
    /**
     * navigate clears all three overlay flags before it opens one, so one move opens at most one
     * overlay. When more than one flag is set, the content area shows customers first, then
     * invoices, then add-ons.
     */
    val customersOpen = mutableStateOf(false)
    val invoicesOpen = mutableStateOf(false)
    val addOnsOpen = mutableStateOf(false)
    /**
     * While this is true and the add-on overlay is open, navigate does not move. It parks the move
     * in pendingAddOnLeave instead.
     */
    val addOnDirty = mutableStateOf(false)
    /**
     * A parked navigation, or null when none is waiting. The lambda clears the dirty flag and
     * itself before it runs the move, so running it leaves no stale state behind.
     */
    val pendingAddOnLeave = mutableStateOf<(() -> Unit)?>(null)
    /**
     * Used as the page header only on SETTINGS, where screenTitle returns it. It is refreshed by
     * the effect that runs on each screen change.
     */
    val settingsHeaderTitle = mutableStateOf("")

    // User: a customer licence only ever opens the customer area.
    val mode = mutableStateOf(if (customerLicense) UserMode.CUSTOMER else store.loadMode())
    /**
     * Null while no account is signed in. A Technik unlock by PIN alone leaves this null.
     */
    val user = mutableStateOf<AppUser?>(null)
    /**
     * Set to true by a successful PIN unlock, or by any account login while Technik is the chosen
     * area. Either way, this flag alone makes loggedIn true.
     */
    val internalsUnlocked = mutableStateOf(false)
    /**
     * Read from the store once, when the state is created. ThemeToggle writes it back on each
     * switch.
     */
    val dark = mutableStateOf(store.loadDarkMode())
    /**
     * Read from the store once. chooseLanguage updates it together with the stored choice.
     */
    val language = mutableStateOf(store.loadLanguage())

    // Work
    val draft = mutableStateOf(store.loadDraft())
    /**
     * The QUOTE check step the app starts on. The CHECK screen reports step changes back here.
     */
    val quoteCheckStep = mutableStateOf(1)
    val restoreArmed = mutableStateOf(false)
    val restoreFile = mutableStateOf<File?>(null)
    /**
     * When this is not null, BackupNoticeDialog is drawn above everything, even the login form.
     * Dismissing the dialog sets it back to null.
     */
    val backupNotice = mutableStateOf<String?>(null)

    // Shop server
    // The shop server of the settings; without a usable address, the local QA server on this machine.
    private var client: Pair<String, QaShopApi>? = null
    val qaServer: QaShopApi
        get() {
            val url = store.loadNextLayer().serverUrl.takeIf { QaShopApi.parse(it) != null } ?: "http://127.0.0.1"
            return client?.takeIf { it.first == url }?.second ?: QaShopApi(url).also { client = url to it }
        }
    /**
     * The shop-server session, or null when signed out there. logoutFromServerNow clears it before
     * the server is told, so the screens drop the session at once.
     */
    val qaSession = mutableStateOf<QaShopApi.Session?>(null)
    /**
     * Loaded once. Callbacks later replace it with a fresh load from the store, or with the list
     * that saveOrders returns.
     */
    val orders = mutableStateOf(store.loadOrders())
    /**
     * For each order id, the state last agreed with the server. syncRemoteInbox and pushOrderSteps
     * write it. It starts empty on every start and is not saved.
     */
    val orderFlowBaseline = mutableStateOf<Map<String, LocalOrder>>(emptyMap())
    /**
     * syncRemoteInbox takes this lock itself, and pushOrderSteps expects its caller to hold it.
     * Both are given this one instance through OrdersScreen, so syncs and pushes do not overlap.
     */
    val orderSyncLock = Mutex()
    /**
     * The status line that syncRemoteInbox and pushOrderSteps write after each run.
     */
    val serverMessage = mutableStateOf("")
    /**
     * Starts with the catalog kept in the store. When the add-on overlay opens while a shop
     * session exists, navigate launches a reload into it.
     */
    val customerAddOnCatalog = mutableStateOf<AddOnCatalog?>(store.loadCustomerAddOnCatalog())
    /**
     * navigate sets this to null each time the add-on overlay opens, so an old load error is not
     * shown again.
     */
    val customerAddOnLoadError = mutableStateOf<String?>(null)
    val addOnServerMessage = mutableStateOf("")
    val addOnSendError = mutableStateOf("")
    val addOnOverwriteVersion = mutableStateOf(0)

    /**
     * Example: user null with internalsUnlocked true (a PIN unlock) counts as logged in. Logout
     * clears both fields.
     */
    val loggedIn: Boolean get() = user.value != null || internalsUnlocked.value

    /** The orders this user may see in the current area. */
    val visibleOrders: List<LocalOrder> get() = AppAuth.visibleOrders(orders.value, mode.value, user.value)
}

@Composable
fun SelnoTraApp(
    offlineStore: OfflineStore,
    importedAsset: ImportedAsset?,
    onCapturePhoto: () -> Unit,
    onPickFile: () -> Unit,
    onPickBackup: () -> Unit,
    onLoadSampleDxf: () -> Unit,
    onLoadSampleStep: () -> Unit,
    onLoadSamplePdf: () -> Unit,
    onSaveText: (fileName: String, content: String) -> Unit,
    onSaveBytes: (fileName: String, bytes: ByteArray) -> Unit,
    onSaveDraftOfferPdf: (orderId: String, requestNo: String, bytes: ByteArray) -> String? = ignoreOutput,
    onOpenDraftOfferPdf: (orderId: String, requestNo: String, relPath: String) -> Unit,
    onSaveFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, bytes: ByteArray) -> String? = UnusedStringsAndBytes,
    onOpenFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, relPath: String) -> Unit,
    onReadFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, relPath: String) -> ByteArray? = UnusedFourStrings,
    onComposeMail: (subject: String, body: String, email: String) -> Unit,
    onSendSapIdoc: (url: String, idoc: String) -> Unit,
    pickedLogoPath: String?,
    onPickLogo: () -> Unit,
    batch: List<BatchEntry>,
    onOpenBatchFile: (path: String) -> Unit,
    onClearBatch: () -> Unit,
    customerLicense: Boolean,
    onRenewLicense: () -> Unit,
) {
    // Coroutines launched here, such as server logins, catalog loads and server logouts, are
    // cancelled when SelnoTraApp leaves the composition.
    val serverScope = rememberCoroutineScope()
    // Keyed on the store only. A different OfflineStore builds a fresh state, but a change of
    // customerLicense does not, which is why the effect below handles the licence.
    val s = remember(offlineStore) { AppRootState(offlineStore, serverScope, customerLicense) }
    // A customer licence forces the customer area whenever it is granted.
    LaunchedEffect(customerLicense) {
        // Logout runs before the mode switch. A session opened in another area is ended, and its
        // shop-server session logged out, before CUSTOMER is set. Example: the licence is granted
        // while a user is signed in as EMPLOYEE, so logout clears the user and the login form
        // returns in CUSTOMER mode.
        if (customerLicense && !s.mode.value.isCustomer) logout(s)
        // The forced mode is not written to the store here.
        if (customerLicense) s.mode.value = UserMode.CUSTOMER
    }
    // Reruns whenever importedAsset changes, including a change to null. It gets the holders the
    // import may need to change: draft, chooser, mode, unlock, restore state and screen.
    LaunchedEffect(importedAsset) {
        importAssetFlow(
            importedAsset, offlineStore, s.draft, s.showImportChooser, s.mode, s.internalsUnlocked,
            s.restoreArmed, s.restoreFile, s.backupNotice, s.quoteCheckStep, s.screen,
        )
    }
    // Runs each time the add-on overlay opens or closes.
    LaunchedEffect(s.addOnsOpen.value) { resetAddOnDirtyWhenClosed(s.addOnsOpen, s.addOnDirty) }
    // Runs on each screen change. Both helpers read the new screen from the holders they are
    // given.
    LaunchedEffect(s.screen.value) {
        resetOrderScopeOutsideOrders(s.screen, s.orderScope)
        showSettingsHeaderTitle(s.screen, s.settingsHeaderTitle)
    }
    // Keyed on the draft's file path and k-factor, so it runs again when either one changes.
    LaunchedEffect(s.draft.value.localFilePath, s.draft.value.kFactor) { reconcileImportedKFactor(offlineStore, s.draft) }

    SelnoTraDesktopTheme(if (s.dark.value) DesktopThemeMode.DARK else DesktopThemeMode.LIGHT) {
        val palette = LocalDesktopPalette.current
        Box(Modifier.fillMaxSize().background(palette.canvas)) {
            s.backupNotice.value?.let { BackupNoticeDialog(it) { s.backupNotice.value = null } }
            // While no one is signed in, only the login form is drawn. The sidebar and every
            // screen are left out.
            if (!s.loggedIn) {
                LocalLogin(s, customerLicense)
            } else {
                // Built from the same holders that navigate takes, in the same order. The result
                // is the click handler for each sidebar item.
                val onNav = desktopNavHandler(
                    onPickFile, s.addOnsOpen, s.addOnDirty, s.pendingAddOnLeave, s.navKey, s.customersOpen,
                    s.invoicesOpen, s.addOnSendError, s.qaServer, serverScope, s.qaSession, offlineStore,
                    s.customerAddOnCatalog, s.customerAddOnLoadError, s.addOnServerMessage, s.orderScope,
                    s.settingsStart, s.pricingCheckStart, s.showImportChooser, s.navTick, s.screen,
                )
                Row(Modifier.fillMaxSize()) {
                    Sidebar(s, onNav)
                    Column(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                        // The header is hidden while the import chooser fills the content area,
                        // because the chooser draws its own title.
                        if (!s.showImportChooser.value) Text(
                            L(screenTitle(s)), style = DesktopType.overline, color = palette.muted,
                            modifier = Modifier.padding(bottom = 8.dp).semantics { heading() },
                        )
                        // Precedence matters here. The chooser hides any open overlay, and an
                        // overlay hides the current screen, until its flag is cleared.
                        when {
                            s.showImportChooser.value -> ImportChooser(
                                onCapturePhoto, onPickFile, onLoadSampleDxf, onLoadSampleStep, onLoadSamplePdf,
                                batch, onOpenBatchFile, onClearBatch,
                            ) { s.showImportChooser.value = false }
                            // Gets visibleOrders rather than every order, so the overlay works
                            // only with orders this user may see.
                            s.customersOpen.value -> CustomersOverlay(offlineStore, s.visibleOrders, s.draft) { s.customersOpen.value = false }
                            // The name given is the user's display name, the user name when the
                            // display name is blank, or "Betrieb" when no account is signed in, as
                            // after a PIN unlock.
                            s.invoicesOpen.value -> InvoicesOverlay(
                                offlineStore, s.orders, s.user.value?.let { it.displayName.ifBlank { it.username } } ?: "Betrieb", onSaveText, onSaveBytes, { s.invoicesOpen.value = false },
                            )
                            // Gets the session value as it is now. A later sign-in at the shop
                            // server recomposes this call with the new value.
                            s.addOnsOpen.value -> AddOnsOverlay(
                                s.mode.value.isTechnik, offlineStore, s.qaServer, s.qaSession.value,
                                s.user.value?.username ?: L("Technik"), s.addOnDirty, s.pendingAddOnLeave,
                                s.customerAddOnCatalog, s.customerAddOnLoadError, s.addOnServerMessage,
                                s.addOnSendError, s.addOnOverwriteVersion,
                            )
                            else -> when (s.screen.value) {
                                AppScreen.DASHBOARD -> Dashboard(s, customerLicense)
                                // Each edit is stored at once. onRelease is null unless the area
                                // is Technik and some order's id equals the draft's
                                // pendingRequestId. Example: a Technik user checks a draft whose
                                // pendingRequestId names no order, so the release action is not
                                // offered.
                                AppScreen.CHECK -> CheckScreen(
                                    s.draft.value, { s.draft.value = it; offlineStore.saveDraft(it) }, offlineStore, s.mode.value,
                                    s.quoteCheckStep.value, { s.quoteCheckStep.value = it },
                                    importedAsset?.takeIf { it.localPath == s.draft.value.localFilePath }?.geometry,
                                    onRelease = if (!s.mode.value.isTechnik || s.orders.value.none { it.id == s.draft.value.pendingRequestId }) null else { result ->
                                        // The release protocol is saved under its id, as CHECK saves the cost-driver CSV.
                                        releaseTechnically(offlineStore, s.orders, s.draft.value, result, s.user.value?.let { it.displayName.ifBlank { it.username } } ?: "Technik")
                                            .let { (id, text) -> onSaveText("$id.txt", text); id }
                                    },
                                    onSaveText = onSaveText,
                                )
                                // Geometry is passed only when the imported asset's path equals
                                // the draft's file path. After a purchase, onOrdered reloads
                                // orders from the store so new orders show up.
                                AppScreen.QUOTE -> QuoteScreen(
                                    s.draft.value, { quoteDraftChanged(s, it) }, offlineStore, s.mode.value,
                                    onSaveText, onSaveBytes, onSaveDraftOfferPdf, onComposeMail, onCapturePhoto,
                                    s.qaServer, s.qaSession.value, onOrdered = { s.orders.value = offlineStore.loadOrders() },
                                    importedGeometry = importedAsset?.takeIf { it.localPath == s.draft.value.localFilePath }?.geometry,
                                )
                                // Gets the shared lock and baseline, so order pushes and inbox
                                // syncs started from this screen use the same state.
                                AppScreen.ORDERS -> OrdersScreen(
                                    offlineStore, s.orders, s.mode.value, s.user.value, s.orderScope.value,
                                    s.user.value?.let { it.displayName.ifBlank { it.username } } ?: "Betrieb", s.qaServer, s.qaSession, s.orderSyncLock,
                                    s.orderFlowBaseline, s.serverMessage, onSaveText, onSaveBytes, onOpenDraftOfferPdf,
                                    onSaveFinalOfferPdf, onOpenFinalOfferPdf, onSendSapIdoc,
                                    onInspect = { order ->
                                        serverScope.launch { openRequestPart(order, offlineStore, s.draft, s.quoteCheckStep, s.screen, s.mode.value) }
                                    },
                                )
                                // navTick changes on every navigation, so the settings screen is
                                // rebuilt each time. SettingsScreen's last callback reloads orders
                                // from the store.
                                AppScreen.SETTINGS -> key(s.navTick.value) {
                                    SettingsScreen(
                                        offlineStore, s.settingsStart.value, s.pricingCheckStart.value, pickedLogoPath, onPickLogo,
                                        onPickBackup, s.restoreArmed.value, { s.restoreArmed.value = it }, onSaveBytes, s.restoreFile,
                                    ) { s.orders.value = offlineStore.loadOrders() }
                                }
                                AppScreen.OPTIONS -> Options(s)
                                AppScreen.USERS -> {
                                    // Remembered only while USERS stays in the composition.
                                    // Leaving the screen and coming back reloads the users from
                                    // the store.
                                    val users = remember { mutableStateOf(offlineStore.loadUsers()) }
                                    // Each edit replaces the remembered list and stores it at
                                    // once. The licence client is remembered so it is built only
                                    // once per visit.
                                    UsersScreen(
                                        users.value, { users.value = it; offlineStore.saveUsers(it) }, s.user.value,
                                        s.qaServer, s.qaSession.value, remember { LicenseConfig.client() },
                                        { offlineStore.loadCustomers() }, offlineStore::linkCustomerAccount, onRenewLicense,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Handles one navigation item: opens a screen (closing every overlay), the import chooser, or one
 * of the overlays. While the add-on page holds unsaved edits the move waits in pendingAddOnLeave.
 */
internal fun navigate(
    requestImport: () -> Unit,
    addOnsOpen: MutableState<Boolean>,
    addOnDirty: MutableState<Boolean>,
    pendingAddOnLeave: MutableState<(() -> Unit)?>,
    navKey: MutableState<String>,
    customersOpen: MutableState<Boolean>,
    invoicesOpen: MutableState<Boolean>,
    addOnSendError: MutableState<String>,
    qaServer: QaShopApi,
    serverScope: CoroutineScope,
    qaSession: MutableState<QaShopApi.Session?>,
    offlineStore: OfflineStore,
    customerAddOnCatalog: MutableState<AddOnCatalog?>,
    customerAddOnLoadError: MutableState<String?>,
    addOnServerMessage: MutableState<String>,
    orderScope: MutableState<DesktopOrderScope>,
    settingsStart: MutableState<SettingsPage>,
    pricingCheckStart: MutableState<Boolean>,
    showImportChooser: MutableState<Boolean>,
    navTick: MutableState<Int>,
    screen: MutableState<AppScreen>,
    nav: DesktopNavItem,
) {
    // The move itself. Every branch first records the key, counts a tick and closes all three
    // overlays, so the later branches can open just one of them.
    val go = {
        navKey.value = nav.key
        navTick.value += 1
        addOnsOpen.value = false
        customersOpen.value = false
        invoicesOpen.value = false
        when (val target = nav.target) {
            is DesktopNavTarget.Open -> {
                // Opening a screen also closes the import chooser.
                showImportChooser.value = false
                // The screen, the order scope, the settings start page and the pricing-check flag
                // all come from the one target, so none keeps a value from an earlier move.
                screen.value = target.screen
                orderScope.value = target.orders
                settingsStart.value = target.settings
                pricingCheckStart.value = target.pricingCheck
            }
            // A second click while the chooser is already open goes straight to the file picker.
            DesktopNavTarget.Import -> if (showImportChooser.value) requestImport() else showImportChooser.value = true
            // Customers and invoices close the chooser and open their own overlay. The screen
            // underneath stays as it was.
            DesktopNavTarget.Customers -> { showImportChooser.value = false; customersOpen.value = true }
            DesktopNavTarget.Invoices -> { showImportChooser.value = false; invoicesOpen.value = true }
            // Opening the add-on overlay also clears its three messages, so no text from an
            // earlier visit is shown.
            DesktopNavTarget.AddOns -> {
                showImportChooser.value = false
                addOnsOpen.value = true
                addOnSendError.value = ""
                addOnServerMessage.value = ""
                customerAddOnLoadError.value = null
                // The catalog is reloaded only with a shop session. Without one, the catalog
                // already held stays as it is.
                qaSession.value?.let { session ->
                    serverScope.launch { loadCustomerAddOnCatalog(qaServer, session, offlineStore, customerAddOnCatalog) }
                }
            }
        }
    }
    // Example: the add-on overlay is open with unsaved edits and Orders is clicked, so the move is
    // parked and nothing changes. Clicking Zusatzleistungen again moves at once, because its
    // target is AddOns.
    if (addOnsOpen.value && addOnDirty.value && nav.target != DesktopNavTarget.AddOns) {
        // A later click replaces any move parked earlier, so only the most recent one waits.
        pendingAddOnLeave.value = { addOnDirty.value = false; pendingAddOnLeave.value = null; go() }
    } else {
        go()
    }
}

/** The page header; the settings pages set their own. */
private fun screenTitle(s: AppRootState): String = when (s.screen.value) {
    AppScreen.DASHBOARD -> "Übersicht"
    AppScreen.CHECK -> "Prüfen"
    AppScreen.QUOTE -> "Angebot"
    // The one item here that depends on more than the screen. Both the Anfragen and the Aufträge
    // sidebar items open ORDERS.
    AppScreen.ORDERS -> if (s.orderScope.value == DesktopOrderScope.REQUESTS) "Anfragen" else "Aufträge"
    AppScreen.SETTINGS -> s.settingsHeaderTitle.value
    AppScreen.OPTIONS -> "Optionen"
    AppScreen.USERS -> "Benutzer"
}

/**
 * Ends the shop-server session, then the local sign-in and PIN unlock, and returns to the
 * dashboard with the chooser and all overlays closed. Mode, draft and orders are left as they are.
 */
internal fun logout(s: AppRootState) {
    // logoutFromServerNow clears qaSession at once and tells the server in the background, so the
    // local logout does not wait for the network.
    s.qaSession.value?.let { logoutFromServerNow(s, it) }
    s.user.value = null
    s.internalsUnlocked.value = false
    s.screen.value = AppScreen.DASHBOARD
    s.showImportChooser.value = false
    s.customersOpen.value = false
    s.invoicesOpen.value = false
    s.addOnsOpen.value = false
    s.navKey.value = "dashboard"
}

/**
 * Unlocks the Technik area with the owner PIN. The first PIN may be set only while no active owner
 * account exists; wrong PINs lock along the LoginThrottle curve. Returns the refusal, or null.
 */
internal fun unlockTechnik(store: OfflineStore, pin: String, now: Long = System.currentTimeMillis()): String? {
    // The lock is checked before anything else. A locked-out user gets the wait message even for a
    // blank PIN, and no attempt is counted.
    val wait = LoginThrottle.remainingSeconds(store.ownerPinLockedUntil(), now)
    if (wait > 0) return LF("Zu viele Fehlversuche. Bitte {0} Sekunden warten.", wait.toString())
    if (pin.isBlank()) return L("Bitte die PIN eingeben.")
    // When no PIN is stored, any non-blank entry becomes the PIN. LocalLogin offers this PIN field
    // without a stored PIN only when LoginThrottle.mayCreateOwnerPin allows it for the stored
    // users.
    if (!store.hasOwnerPin()) {
        store.setOwnerPin(pin)
    } else if (!store.verifyOwnerPin(pin)) {
        // Only a wrong PIN is recorded as a failure, with the current time. That record is where
        // ownerPinLockedUntil gets its later lock.
        store.recordOwnerPinFailure(now)
        return L("Die PIN stimmt nicht.")
    }
    // Reached after a PIN is set for the first time or checked as correct, so a success clears
    // every earlier failure.
    store.resetOwnerPinFailures()
    return null
}

/** A change on QUOTE, stored; staff's draft belongs to the customer it names now, not an earlier one (a customer's own is set at sign-in). */
internal fun quoteDraftChanged(s: AppRootState, draft: QuoteDraft) {
    // For staff, the owner id is cleared before the lookup, so the old owner does not carry over.
    // Example: the customer email is changed to another customer's, so the draft now belongs to
    // that customer. A customer's draft is stored unchanged.
    s.draft.value = if (s.mode.value.isCustomer) draft else draft.copy(ownerUserId = AppAuth.ownerIdFor(s.store.loadUsers(), draft.copy(ownerUserId = "")))
    s.store.saveDraft(s.draft.value)
}

/**
 * A customer's sign-in: the saved customer profile as CustomerProfiles.atSignIn settles it, and the
 * draft takes that profile and the customer as its owner (AppAuth.ownerIdFor).
 */
internal fun customerSignedIn(s: AppRootState, user: AppUser) {
    val store = s.store
    // CustomerProfiles.atSignIn gets the account's own profile, the profile and owner id saved on
    // this device, and the user id. Its result is saved as the device profile, and this user is
    // saved as its owner.
    val profile = CustomerProfiles.atSignIn(user.profile(), store.loadCustomerProfile(), store.loadCustomerProfileOwner(), user.id)
    store.saveCustomerProfile(profile)
    store.saveCustomerProfileOwner(user.id)
    // The customer's address fields come from the settled profile, so the draft's customer data
    // match the saved profile.
    val draft = s.draft.value.copy(
        ownerUserId = user.id, customerCompany = profile.name, customerEmail = profile.email, customerStreet = profile.street,
        customerZip = profile.zip, customerCity = profile.city, customerCountryCode = profile.countryCode, customerVatId = profile.vatId,
    )
    // The owner is looked up again from the draft's customer data, which can give a different id
    // than the one set just above.
    s.draft.value = draft.copy(ownerUserId = AppAuth.ownerIdFor(store.loadUsers(), draft))
    // The draft is stored at once, so a restart keeps the owner and address just set.
    store.saveDraft(s.draft.value)
}

@Composable
private fun LocalLogin(s: AppRootState, customerLicense: Boolean) {
    val store = s.store
    val palette = LocalDesktopPalette.current
    // Remembered inside the login form only. Leaving the form, by signing in, drops the typed
    // values.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // With a customer licence only the Kunde button is offered, in line with the mode forced by
    // SelnoTraApp.
    val areas = listOf(
        DesktopWorkspaceOption(UserMode.CUSTOMER, "Kunde"),
        DesktopWorkspaceOption(UserMode.EMPLOYEE, "Büro"),
        DesktopWorkspaceOption(UserMode.OWNER, "Technik"),
    ).filter { !customerLicense || it.mode.isCustomer }
    val mode = s.mode.value
    // Technik opens with the owner PIN; without one, an active owner account signs in instead.
    val withPin = mode.needsPin && (store.hasOwnerPin() || LoginThrottle.mayCreateOwnerPin(store.loadUsers()))
    // One action for the button and for the Enter key. It clears the old message and then takes
    // the PIN path or the account path, as decided by withPin.
    val signIn = {
        message.value = ""
        if (withPin) {
            // A null result means success, which unlocks the Technik area. Otherwise the refusal
            // becomes the message. The PIN field is cleared either way.
            unlockTechnik(store, pin.value)?.let { message.value = it } ?: run { s.internalsUnlocked.value = true }
            pin.value = ""
        } else {
            // The role is found by the mode's name, so each UserMode needs an AppUserRole of the
            // same name, or valueOf throws.
            val user = AppAuth.login(store.loadUsers(), username.value, password.value, AppUserRole.valueOf(mode.name))
            if (user == null) {
                // A refusal that AppAuth recorded is shown first. The general wrong-credentials
                // text is used only when there is none.
                message.value = AppAuth.lastLoginRefusal ?: L("Benutzername oder Passwort stimmen nicht.")
            } else {
                s.user.value = user
                // An account signed in while Technik is chosen also unlocks the internal area. In
                // other areas the flag is set back to false.
                s.internalsUnlocked.value = mode.isTechnik
                // Only customer accounts take over the saved profile and the draft.
                if (user.role == AppUserRole.CUSTOMER) customerSignedIn(s, user)
            }
            // The password is cleared after every attempt, but the user name stays for another
            // try.
            password.value = ""
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(L("Anmelden"), style = DesktopType.pageTitle, color = palette.ink)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing an area saves it at once and clears the message. The form then redraws with
            // the PIN field or the account fields.
            areas.forEach { area ->
                val pick = { s.mode.value = area.mode; store.saveMode(area.mode); message.value = "" }
                if (mode == area.mode) Button(onClick = pick) { Text(L(area.label)) }
                else OutlinedButton(onClick = pick) { Text(L(area.label)) }
            }
        }
        if (withPin) {
            OutlinedTextField(
                pin.value, { pin.value = it },
                label = { Text(L(if (store.hasOwnerPin()) "PIN" else "Neue PIN festlegen")) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
                modifier = Modifier.width(320.dp).onEnterKey(signIn),
            )
        } else {
            OutlinedTextField(
                username.value, { username.value = it }, label = { Text(L("Benutzername")) }, singleLine = true,
                modifier = Modifier.width(320.dp),
            )
            OutlinedTextField(
                password.value, { password.value = it }, label = { Text(L("Passwort")) },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
                modifier = Modifier.width(320.dp).onEnterKey(signIn),
            )
        }
        Button(onClick = signIn) { Text(L("Anmelden")) }
        // Red text for any refusal, from the PIN path or the account path.
        if (message.value.isNotBlank()) Text(LM(message.value), color = palette.danger)
        // Theme and language can be changed before signing in.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeToggle(s)
            LanguageMenu(s)
        }
    }
}

@Composable
private fun Sidebar(s: AppRootState, onNav: (DesktopNavItem) -> Unit) {
    val palette = LocalDesktopPalette.current
    Column(
        Modifier.width(220.dp).fillMaxHeight().background(palette.navigation).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Shows the account's display name, or the area's label when no account is signed in or
        // the name is blank.
        Text(
            s.user.value?.displayName?.ifBlank { null } ?: L(s.mode.value.areaLabel()),
            color = palette.navigationMuted, modifier = Modifier.padding(12.dp),
        )
        // The items come from the current mode. The active one is the item whose key equals
        // navKey.
        navItems(s.mode.value).forEach { item ->
            val active = s.navKey.value == item.key
            Text(
                L(item.label),
                color = if (active) palette.navigationActiveText else palette.navigationText,
                modifier = Modifier.fillMaxWidth()
                    .background(if (active) palette.navigationActive else Color.Transparent, RoundedCornerShape(8.dp))
                    .clickable { onNav(item) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        // Pushes the theme, language and logout controls to the bottom of the sidebar.
        Spacer(Modifier.weight(1f))
        ThemeToggle(s)
        LanguageMenu(s)
        TextButton(onClick = { logout(s) }) { Text(L("Abmelden"), color = palette.navigationText) }
    }
}

/** Switches between the light and dark theme; the licence screens follow. */
@Composable
private fun ThemeToggle(s: AppRootState) {
    // The choice is stored and also set on LicenseGateColors, which keeps its own copy of the
    // theme.
    TextButton(onClick = {
        s.dark.value = !s.dark.value
        s.store.saveDarkMode(s.dark.value)
        LicenseGateColors.dark = s.dark.value
    }) {
        Text(L(if (s.dark.value) "Helles Design" else "Dunkles Design"), color = LocalDesktopPalette.current.accent)
    }
}

/** Picks the language of the program; it is kept for the next start. */
@Composable
private fun LanguageMenu(s: AppRootState) {
    // Open state of the drop-down. It closes on dismiss or when a language is picked.
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open.value = true }) {
            Text(L("Sprache") + ": " + s.language.value.label, color = LocalDesktopPalette.current.accent)
        }
        DropdownMenu(open.value, onDismissRequest = { open.value = false }) {
            AppLanguage.entries.forEach { language ->
                DropdownMenuItem(text = { Text(language.label) }, onClick = {
                    open.value = false
                    chooseLanguage(s, language)
                })
            }
        }
    }
}

/**
 * Read from the resources once, on first use. If the resource is missing, the empty JSON object
 * "{}" is loaded instead.
 */
private val translations: String by lazy {
    AppRootState::class.java.getResource("/Translations.json")?.readText() ?: "{}"
}

internal fun chooseLanguage(s: AppRootState, language: AppLanguage) {
    // The translations and the text direction are set before the holder changes. The recomposition
    // started by the last line already finds the new language in place.
    I18n.load(translations, language.code)
    LanguageDirection.set(language.code)
    s.store.saveLanguage(language)
    s.language.value = language
}

/** The sidebar of each work area. */
internal fun navItems(mode: UserMode): List<DesktopNavItem> {
    // These keys are what navKey is compared with. Two area items both use "quote", so the
    // highlight follows the key, not the list position.
    val home = DesktopNavItem("dashboard", "Übersicht", DesktopGlyph.HOME, DesktopNavTarget.Open(AppScreen.DASHBOARD))
    val import = DesktopNavItem("import", "Datei laden", DesktopGlyph.UPLOAD, DesktopNavTarget.Import)
    val options = DesktopNavItem("options", "Optionen", DesktopGlyph.OPTIONS, DesktopNavTarget.Open(AppScreen.OPTIONS))
    // "requests" and "orders" open the same ORDERS screen and differ only in the order scope they
    // set.
    val requests = DesktopNavItem("requests", "Anfragen", DesktopGlyph.FILE, DesktopNavTarget.Open(AppScreen.ORDERS, DesktopOrderScope.REQUESTS))
    val orders = DesktopNavItem("orders", "Aufträge", DesktopGlyph.CART, DesktopNavTarget.Open(AppScreen.ORDERS, DesktopOrderScope.ORDERS))
    val addOns = DesktopNavItem("addons", "Zusatzleistungen", DesktopGlyph.PLUS, DesktopNavTarget.AddOns)
    return when (mode) {
        // Customers get Angebot, their own orders and add-ons. They have no customer, invoice or
        // settings items.
        UserMode.CUSTOMER -> listOf(
            home, import,
            DesktopNavItem("quote", "Angebot", DesktopGlyph.OFFER, DesktopNavTarget.Open(AppScreen.QUOTE)),
            DesktopNavItem("my-orders", "Meine Aufträge", DesktopGlyph.CART, DesktopNavTarget.Open(AppScreen.ORDERS)),
            addOns, options,
        )
        // The office area has customers and invoices but no add-ons item, so the add-on overlay
        // cannot be opened from its sidebar.
        UserMode.EMPLOYEE -> listOf(
            home, import,
            DesktopNavItem("quote", "Angebot", DesktopGlyph.OFFER, DesktopNavTarget.Open(AppScreen.QUOTE)),
            requests, orders,
            DesktopNavItem("customers", "Kunden", DesktopGlyph.USERS, DesktopNavTarget.Customers),
            DesktopNavItem("invoices", "Rechnungen", DesktopGlyph.CALC, DesktopNavTarget.Invoices),
            options,
        )
        // The Technik area gets Prüfen, add-ons, users, settings and pricing check. Both the
        // settings item and the pricing-check item open SETTINGS.
        UserMode.OWNER -> listOf(
            home, import,
            DesktopNavItem("check", "Prüfen", DesktopGlyph.CUBE, DesktopNavTarget.Open(AppScreen.CHECK)),
            requests, orders, addOns,
            DesktopNavItem("users", "Benutzer", DesktopGlyph.USERS, DesktopNavTarget.Open(AppScreen.USERS)),
            DesktopNavItem("settings", "Einstellungen", DesktopGlyph.SETTINGS, DesktopNavTarget.Open(AppScreen.SETTINGS)),
            DesktopNavItem("pricing-check", "Preisprüfung", DesktopGlyph.CALC, DesktopNavTarget.Open(AppScreen.SETTINGS, pricingCheck = true)),
            options,
        )
    }
}

@Composable
internal fun Dashboard(s: AppRootState, customerLicense: Boolean = false) {
    val palette = LocalDesktopPalette.current
    // Every figure below counts only the orders this user may see.
    val orders = s.visibleOrders
    // The time is read once per composition, so all office figures use the same moment.
    val now = System.currentTimeMillis()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The greeting follows the local time of day. The display name is added after a comma when
        // an account is signed in.
        Text(
            L(DesktopDashboardFigures.greeting(LocalTime.now())) + (s.user.value?.displayName?.let { ", $it" } ?: ""),
            style = DesktopType.pageTitle, color = palette.ink,
        )
        when (s.mode.value) {
            UserMode.CUSTOMER -> {
                val f = DesktopDashboardFigures.customer(orders)
                Figures("Offene Anfragen" to f.openRequests, "Angebote" to f.offers, "Laufende Aufträge" to f.activeOrders, "Versendet" to f.shipped)
                // With a shop-server session: the customer's decisions on the offers published to them.
                val versions = produceState(emptyList<QaShopApi.RemoteOfferVersion>(), s.qaSession.value) {
                    // Without a session the value stays an empty list. produceState reruns when
                    // the session changes, and a failure on any request makes the whole result
                    // empty.
                    val session = s.qaSession.value ?: return@produceState
                    value = withContext(Dispatchers.IO) {
                        runCatching {
                            s.qaServer.listCustomerRequests(session).flatMap { fetchPublishedOffers(s.qaServer, session, it.requestId) }
                        }.getOrDefault(emptyList())
                    }
                }
                // The decision tiles appear only when the published versions give any figures.
                val d = DesktopDashboardFigures.customerDecisions(versions.value)
                if (!d.isEmpty) Figures("Angenommen" to d.accepted, "Abgelehnt" to d.rejected, "Offene Angebote" to d.open, "Abgelaufen" to d.expired)
                // A customer licence over data of the shop or of other accounts says so.
                val user = s.user.value
                // Checked only under a customer licence and with a signed-in user. The display
                // name and the saved profile name are passed along with the stored users, orders
                // and customers.
                if (customerLicense && user != null && CustomerDeviceData.foreignData(
                        user.id, s.store.loadUsers(), s.store.loadOrders(), s.store.loadCustomers(),
                        listOf(user.displayName, s.store.loadCustomerProfile().name),
                    ).isNotEmpty()
                ) Text(L(CustomerDeviceData.FOREIGN_DATA), color = palette.danger)
                // Only notices this mode and user may see are grouped by request. The section is
                // left out when no thread is left.
                val threads = RequestBoard.noticesByRequest(ShopInbox.visible(s.store.loadNotices(), s.mode.value, user))
                if (threads.isNotEmpty()) {
                    Text(L("Meldungen"), style = DesktopType.sectionTitle, color = palette.ink)
                    val item = CustomerStatusItem(threads, orders, s.orders.value, s.language.value)
                    // A list of fixed height, so long threads scroll inside it, not with the page.
                    LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
                        items(threads.size) { index -> item.invoke(this, index) }
                    }
                }
            }
            UserMode.EMPLOYEE -> {
                // Office figures, counted at the moment read above.
                val f = DesktopDashboardFigures.office(orders, now)
                Figures(
                    "Neu eingegangen" to f.newRequests, "In Klärung" to f.inReview, "Angebote in Arbeit" to f.offersWritten,
                    "Offene Aufträge" to f.activeOrders, "Versandbereit" to f.readyToShip, "Freigaben im Monat" to f.monthReleased,
                )
                Text(L("Auftragswert im Monat") + ": " + I18n.money(f.monthValueCents), color = palette.ink)
                val counts = RequestBoard.counts(orders, now)
                // One tile per office group in its declared order, then Überfällig. A group with
                // no entry in the counts shows 0.
                Figures(*(OfficeGroup.entries.map { it.label to (counts[it.name] ?: 0) } + ("Überfällig" to (counts["OVERDUE"] ?: 0))).toTypedArray())
            }
            UserMode.OWNER -> {
                // Technik figures, from the visible orders and the stored machines and tools.
                val f = DesktopDashboardFigures.technik(orders, s.store.loadMachines(), s.store.loadTools())
                Figures(
                    "Technische Prüfung" to f.awaitingRelease, "In Fertigung" to f.released,
                    "Maschinen bereit" to f.machinesReady, "Maschinenprofile" to f.machinesTotal, "Werkzeuge am Lager" to f.toolsInStock,
                )
                Text(L("Warteschlange"), style = DesktopType.sectionTitle, color = palette.ink)
                // At most the first eight orders of the technical queue are listed.
                RequestBoard.techQueue(orders).take(8).forEach { order ->
                    Text(order.reference.ifBlank { order.fileName } + " · " + L(RequestBoard.techGroup(order).label), color = palette.muted)
                }
                // The load of each machine of the park from the released orders' minutes (ShopFloor).
                val floor = ShopFloor.of(orders, s.store.loadMachines())
                // Each laser and brake is shown with its minutes, its share of a shift and its job
                // count. Overloaded machines are shown in the danger colour.
                Text(L("Maschinenauslastung"), style = DesktopType.sectionTitle, color = palette.ink)
                (floor.lasers + floor.brakes).forEach { load ->
                    Text(
                        LF("{0}: {1} · {2} % einer Schicht · {3} Aufträge", load.label, formatMinutes(load.minutes), load.percent.toString(), load.jobs.size.toString()),
                        color = if (load.overloaded) palette.danger else palette.muted,
                    )
                }
                // Orders that the shop floor could assign to no machine are counted here.
                if (floor.unassigned.isNotEmpty()) Text(LF("Ohne Maschine: {0} Aufträge", floor.unassigned.size.toString()), color = palette.muted)
            }
        }
    }
}

/** A row of figure tiles, each a count under its label. */
@Composable
private fun Figures(vararg figures: Pair<String, Int>) {
    val palette = LocalDesktopPalette.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        figures.forEach { (label, value) ->
            Column(
                Modifier.width(150.dp).semantics(mergeDescendants = true) {}.background(Panel, RoundedCornerShape(ChipRadius))
                    .border(1.dp, palette.cardBorder, RoundedCornerShape(ChipRadius)).padding(12.dp),
            ) {
                Text(value.toString(), style = DesktopType.metricValue, color = palette.ink)
                Text(L(label), style = DesktopType.caption, color = palette.muted)
            }
        }
    }
}

/** Where a part comes from: the camera, a file, one of the three sample parts, or the batch list. */
@Composable
private fun ImportChooser(
    onCapturePhoto: () -> Unit,
    onPickFile: () -> Unit,
    onLoadSampleDxf: () -> Unit,
    onLoadSampleStep: () -> Unit,
    onLoadSamplePdf: () -> Unit,
    batch: List<BatchEntry>,
    onOpenBatchFile: (String) -> Unit,
    onClearBatch: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = LocalDesktopPalette.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(L("Datei laden"), style = DesktopType.pageTitle, color = palette.ink)
        Text(L("STEP, DXF, DWG, PDF oder ein Foto des Teils."), color = palette.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onPickFile) { Text(L("Datei wählen")) }
            OutlinedButton(onClick = onCapturePhoto) { Text(L("Foto aufnehmen")) }
        }
        Text(L("Musterteile"), style = DesktopType.sectionTitle, color = palette.ink)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onLoadSampleDxf) { Text(L("U-Profil (DXF)")) }
            OutlinedButton(onClick = onLoadSampleStep) { Text(L("U-Profil (STEP)")) }
            OutlinedButton(onClick = onLoadSamplePdf) { Text(L("L-Winkel (PDF)")) }
        }
        // The batch list and its clear button appear only when there are entries. Clicking an
        // entry hands its path to onOpenBatchFile.
        if (batch.isNotEmpty()) {
            Text(L("Dateien"), style = DesktopType.sectionTitle, color = palette.ink)
            batch.forEach { entry ->
                Column(Modifier.fillMaxWidth().clickable { onOpenBatchFile(entry.path) }.padding(8.dp)) {
                    Text(entry.name, color = palette.ink)
                    Text(entry.line, color = palette.muted, style = DesktopType.caption)
                }
            }
            TextButton(onClick = onClearBatch) { Text(L("Liste leeren")) }
        }
        // Closing only hides the chooser. Screen and overlays stay as they were.
        TextButton(onClick = onClose) { Text(L("Schließen")) }
    }
}

/** The personal options: language, theme, and for a signed-in account its profile and password. */
@Composable
internal fun Options(s: AppRootState) {
    val palette = LocalDesktopPalette.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LanguageMenu(s)
            ThemeToggle(s)
        }
        // Shown for every sign-in, including a PIN unlock without an account.
        ShopServerPanel(s)
        LegalTexts(s)
        // With no account, as after a PIN unlock alone, the page ends here: no profile, password
        // or deletion.
        val user = s.user.value ?: return@Column
        // Every field is keyed on the user id, so signing in as another account drops typed values
        // that do not belong to it.
        val message = remember(user.id) { mutableStateOf("") }
        val profile = user.profile()
        val name = remember(user.id) { mutableStateOf(profile.name) }
        val email = remember(user.id) { mutableStateOf(profile.email) }
        val street = remember(user.id) { mutableStateOf(profile.street) }
        val zip = remember(user.id) { mutableStateOf(profile.zip) }
        val city = remember(user.id) { mutableStateOf(profile.city) }
        val phone = remember(user.id) { mutableStateOf(profile.phone) }
        val current = remember(user.id) { mutableStateOf("") }
        val next = remember(user.id) { mutableStateOf("") }
        val confirmDelete = remember(user.id) { mutableStateOf("") }
        // Replaces the account with the same id in the stored list and updates the signed-in user.
        // Both the profile and the password actions use it.
        val saveUser = { updated: AppUser ->
            s.store.saveUsers(s.store.loadUsers().map { if (it.id == updated.id) updated else it })
            s.user.value = updated
        }
        Text(L("Eigenes Profil"), style = DesktopType.sectionTitle, color = palette.ink)
        listOf("Firma oder Name" to name, "E-Mail" to email, "Straße" to street, "PLZ" to zip, "Ort" to city, "Telefon" to phone)
            .forEach { (label, field) ->
                OutlinedTextField(field.value, { field.value = it }, label = { Text(L(label)) }, singleLine = true, modifier = Modifier.width(360.dp))
            }
        // The username and role are passed unchanged. On success, the profile takes the name and
        // email the account now holds, which can differ from the typed ones.
        Button(onClick = {
            val edited = profile.copy(name = name.value, email = email.value, street = street.value, zip = zip.value, city = city.value, phone = phone.value)
            // The own account: its role stays as it is.
            AppAuth.updateAccount(user, user.username, edited.name, edited.email, user.role, s.store.loadUsers(), canManageUsers = true, actorUserId = user.id)
                .map { it.withProfile(edited.copy(name = it.displayName, email = it.email)) }
                .onSuccess { saveUser(it); message.value = L("Gespeichert.") }
                .onFailure { message.value = LM(it.message.orEmpty()) }
        }) { Text(L("Profil speichern")) }
        Text(L("Passwort ändern"), style = DesktopType.sectionTitle, color = palette.ink)
        OutlinedTextField(current.value, { current.value = it }, label = { Text(L("Bisheriges Passwort")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
        OutlinedTextField(next.value, { next.value = it }, label = { Text(L("Neues Passwort")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
        // Both password fields are cleared only on success. On a refusal they keep what was typed.
        Button(onClick = {
            AppAuth.changePassword(user, current.value, next.value)
                .onSuccess { saveUser(it); current.value = ""; next.value = ""; message.value = L("Passwort geändert.") }
                .onFailure { message.value = LM(it.message.orEmpty()) }
        }) { Text(L("Passwort ändern")) }
        // The own account goes with its password: open requests dropped, later orders anonymised, notices removed.
        Text(L("Konto löschen"), style = DesktopType.sectionTitle, color = palette.ink)
        OutlinedTextField(confirmDelete.value, { confirmDelete.value = it }, label = { Text(L("Passwort zum Löschen")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
        // On success, users, orders and notices are saved, and the user is logged out last. On a
        // refusal only the confirmation field is cleared.
        OutlinedButton(onClick = {
            AppAuth.deleteOwnAccount(user, confirmDelete.value, s.store.loadUsers(), s.store.loadOrders(), s.store.loadNotices())
                .onSuccess {
                    s.store.saveUsers(it.users)
                    s.orders.value = s.store.saveOrders(it.orders)
                    s.store.saveNotices(it.notices)
                    logout(s)
                }
                .onFailure { confirmDelete.value = ""; message.value = LM(it.message.orEmpty()) }
        }) { Text(L("Konto löschen")) }
        // One message line shared by the profile, password and delete actions. Each action
        // overwrites it.
        if (message.value.isNotBlank()) Text(message.value, color = palette.ink)
    }
}

/** Sign-in at the shop server of the settings: customers with their portal code, the shop with its staff login. */
@Composable
private fun ShopServerPanel(s: AppRootState) {
    val palette = LocalDesktopPalette.current
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val portalCode = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    Text(L("Shop-Server"), style = DesktopType.sectionTitle, color = palette.ink)
    val session = s.qaSession.value
    // While a session exists, only its address, its role and a sign-out button are shown. The
    // sign-in form and the invitation form are not drawn.
    if (session != null) {
        Text(LF("Angemeldet am Shop-Server {0} ({1})", s.qaServer.address, session.role), color = palette.ink)
        OutlinedButton(onClick = { logoutFromServerNow(s, session) }) { Text(L("Vom Shop-Server abmelden")) }
        return
    }
    OutlinedTextField(username.value, { username.value = it }, label = { Text(L("Server-Benutzer")) }, singleLine = true, modifier = Modifier.width(360.dp))
    OutlinedTextField(password.value, { password.value = it }, label = { Text(L("Server-Passwort")) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
    if (s.mode.value.isCustomer) {
        OutlinedTextField(portalCode.value, { portalCode.value = it }, label = { Text(L("Portal-Code")) }, singleLine = true, modifier = Modifier.width(360.dp))
    }
    // User name and password are copied before the password field is cleared, so the coroutine
    // below uses the values typed at the click.
    Button(onClick = {
        message.value = ""
        val (user, secret) = username.value to password.value
        password.value = ""
        s.serverScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The mode is read when the coroutine runs. Only the customer area sends the
                // portal code.
                if (s.mode.value.isCustomer) attemptLogin(s.qaServer, user, secret, portalCode.value)
                else runCatching { loginToTechnikServer(s.qaServer, user, secret) }
            }
            // A session is kept only if LicenseCheck finds no refusal for its role, user and shop.
            // Otherwise it is logged out on the IO dispatcher and the refusal is shown.
            result.onSuccess { session ->
                // The account must be one the device's licence allows; otherwise it is signed out again.
                val refusal = LicenseCheck.serverAccountRefusal(session.role, session.userId, session.shopId)
                if (refusal == null) s.qaSession.value = session
                else { withContext(Dispatchers.IO) { logoutFromServer(s.qaServer, session) }; message.value = LM(refusal) }
            }.onFailure { message.value = LM(it.message.orEmpty()) }
        }
    }) { Text(L("Am Shop-Server anmelden")) }
    if (message.value.isNotBlank()) Text(message.value, color = palette.danger)
    // Gets the sign-in fields, so an accepted invitation can fill them in.
    InvitationForm(s, username, password)
}

/** Accepts an invitation link from the mail with a chosen login; on success the sign-in fields above get the user name. */
@Composable
private fun InvitationForm(s: AppRootState, loginUser: MutableState<String>, loginPass: MutableState<String>) {
    val link = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val passRepeat = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    OutlinedTextField(link.value, { link.value = it }, label = { Text(L("Einladungslink")) }, singleLine = true, modifier = Modifier.width(360.dp))
    OutlinedTextField(user.value, { user.value = it }, label = { Text(L("Neuer Benutzername")) }, singleLine = true, modifier = Modifier.width(360.dp))
    listOf("Neues Server-Passwort" to pass, "Server-Passwort wiederholen" to passRepeat).forEach { (label, field) ->
        OutlinedTextField(field.value, { field.value = it }, label = { Text(L(label)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
    }
    // Disabled while busy is true. The flow gets the busy holder along with the form fields and
    // the sign-in fields.
    OutlinedButton(enabled = !busy.value, onClick = {
        busy.value = true
        s.serverScope.launch { acceptInvitationFlow(s.qaServer, link, user, pass, loginUser, loginPass, passRepeat, message, busy) }
    }) { Text(L("Einladung annehmen")) }
    message.value?.let { Text(LM(it), color = LocalDesktopPalette.current.ink) }
}

/**
 * The session is cleared before the server call, so the screens drop it at once. The logout
 * request runs on the IO dispatcher in serverScope, and its outcome is not awaited.
 */
private fun logoutFromServerNow(s: AppRootState, session: QaShopApi.Session) {
    s.qaSession.value = null
    s.serverScope.launch(Dispatchers.IO) { logoutFromServer(s.qaServer, session) }
}

/** The legal texts of LegalCopy, one at a time: terms of use, privacy, and the imprint with the company's data. */
@Composable
private fun LegalTexts(s: AppRootState) {
    val shown = remember { mutableStateOf<String?>(null) }
    // The imprint reads the company data each time it is shown, so it follows edits to the company
    // data.
    val texts = listOf<Pair<String, () -> String>>("Nutzungsbedingungen" to LegalCopy::terms, "Datenschutz" to LegalCopy::privacy,
        "Impressum" to { LegalCopy.imprint(s.store.loadCompany()) })
    Text(L("Rechtliches"), style = DesktopType.sectionTitle, color = LocalDesktopPalette.current.ink)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clicking the title that is already shown hides it again. Example: Datenschutz is open
        // and clicked again, so nothing is shown. Clicking Impressum instead shows the imprint.
        texts.forEach { (title, _) -> TextButton(onClick = { shown.value = title.takeIf { it != shown.value } }) { Text(L(title)) } }
    }
    texts.firstOrNull { it.first == shown.value }?.let { Text(it.second(), color = LocalDesktopPalette.current.ink) }
}
