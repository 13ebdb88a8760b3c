package com.selnotra.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.FilePosition
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseConfig
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.UserMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The whole state of the main screen in one place, so each screen is handed the same holders.
 * Created once per store; every field is observable.
 */
internal class AppRootState(val store: OfflineStore, val serverScope: CoroutineScope, customerLicense: Boolean) {
    // Navigation
    val screen = mutableStateOf(AppScreen.DASHBOARD)
    val navKey = mutableStateOf("dashboard")
    val navTick = mutableStateOf(0)
    val orderScope = mutableStateOf(DesktopOrderScope.ALL)
    val settingsStart = mutableStateOf(SettingsPage.HUB)
    val pricingCheckStart = mutableStateOf(false)
    val showImportChooser = mutableStateOf(false)
    val customersOpen = mutableStateOf(false)
    val invoicesOpen = mutableStateOf(false)
    val addOnsOpen = mutableStateOf(false)
    val addOnDirty = mutableStateOf(false)
    val pendingAddOnLeave = mutableStateOf<(() -> Unit)?>(null)
    val settingsHeaderTitle = mutableStateOf("")

    // User: a customer licence only ever opens the customer area.
    val mode = mutableStateOf(if (customerLicense) UserMode.CUSTOMER else store.loadMode())
    val user = mutableStateOf<AppUser?>(null)
    val internalsUnlocked = mutableStateOf(false)
    val dark = mutableStateOf(store.loadDarkMode())
    val language = mutableStateOf(store.loadLanguage())

    // Work
    val draft = mutableStateOf(store.loadDraft())
    val quoteCheckStep = mutableStateOf(1)
    val requestPositions = mutableStateOf<List<FilePosition>>(emptyList())
    val restoreArmed = mutableStateOf(false)
    val restoreFile = mutableStateOf<File?>(null)
    val backupNotice = mutableStateOf<String?>(null)

    // Shop server
    val qaServer = QaShopApi(store.loadNextLayer().serverUrl)
    val qaSession = mutableStateOf<QaShopApi.Session?>(null)
    val orders = mutableStateOf(store.loadOrders())
    val orderFlowBaseline = mutableStateOf<Map<String, LocalOrder>>(emptyMap())
    val orderSyncLock = Mutex()
    val serverMessage = mutableStateOf("")
    val customerAddOnCatalog = mutableStateOf<AddOnCatalog?>(store.loadCustomerAddOnCatalog())
    val customerAddOnLoadError = mutableStateOf<String?>(null)
    val addOnServerMessage = mutableStateOf("")
    val addOnSendError = mutableStateOf("")
    val addOnOverwriteVersion = mutableStateOf(0)

    val loggedIn: Boolean get() = user.value != null || internalsUnlocked.value

    /** The orders this user may see in the current area. */
    val visibleOrders: List<LocalOrder> get() = com.selnotra.app.domain.AppAuth.visibleOrders(orders.value, mode.value, user.value)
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
    onSaveDraftOfferPdf: (orderId: String, requestNo: String, bytes: ByteArray) -> String? = { _, _, _ -> null },
    onOpenDraftOfferPdf: (orderId: String, requestNo: String, relPath: String) -> Unit,
    onSaveFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, bytes: ByteArray) -> String? = { _, _, _, _ -> null },
    onOpenFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, relPath: String) -> Unit,
    onReadFinalOfferPdf: (orderId: String, requestNo: String, offerNo: String, relPath: String) -> ByteArray? = { _, _, _, _ -> null },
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
    val serverScope = rememberCoroutineScope()
    val state = remember(offlineStore) { AppRootState(offlineStore, serverScope, customerLicense) }
    val s = state
    // A customer licence forces the customer area whenever it is granted.
    LaunchedEffect(customerLicense) {
        if (customerLicense && !s.mode.value.isCustomer) logout(s)
        if (customerLicense) s.mode.value = UserMode.CUSTOMER
    }
    LaunchedEffect(importedAsset) {
        importAssetFlow(
            importedAsset, offlineStore, s.draft, s.showImportChooser, s.mode, s.internalsUnlocked,
            s.restoreArmed, s.restoreFile, s.backupNotice, s.requestPositions, batch, s.quoteCheckStep, s.screen,
        )
    }
    LaunchedEffect(s.addOnsOpen.value) { resetAddOnDirtyWhenClosed(s.addOnsOpen, s.addOnDirty) }
    LaunchedEffect(s.screen.value) {
        resetOrderScopeOutsideOrders(s.screen, s.orderScope)
        showSettingsHeaderTitle(s.screen, s.settingsHeaderTitle)
    }
    LaunchedEffect(s.draft.value.localFilePath, s.draft.value.kFactor) { reconcileImportedKFactor(offlineStore, s.draft) }

    SelnoTraDesktopTheme(if (s.dark.value) DesktopThemeMode.DARK else DesktopThemeMode.LIGHT) {
        val palette = LocalDesktopPalette.current
        Box(Modifier.fillMaxSize().background(palette.canvas)) {
            if (!s.loggedIn) {
                LocalLogin(s, customerLicense)
            } else {
                val onNav = desktopNavHandler(
                    onPickFile, s.addOnsOpen, s.addOnDirty, s.pendingAddOnLeave, s.navKey, s.customersOpen,
                    s.invoicesOpen, s.addOnSendError, s.qaServer, serverScope, s.qaSession, offlineStore,
                    s.customerAddOnCatalog, s.customerAddOnLoadError, s.addOnServerMessage, s.orderScope,
                    s.settingsStart, s.pricingCheckStart, s.showImportChooser, s.navTick, s.screen,
                )
                Row(Modifier.fillMaxSize()) {
                    Sidebar(s, onNav)
                    Box(Modifier.weight(1f).fillMaxHeight().padding(24.dp)) {
                        when {
                            s.showImportChooser.value -> ImportChooser(
                                onCapturePhoto, onPickFile, onLoadSampleDxf, onLoadSampleStep, onLoadSamplePdf,
                                batch, onOpenBatchFile, onClearBatch,
                            ) { s.showImportChooser.value = false }
                            s.customersOpen.value -> { /* Customers overlay: issue 21 (ui/CustomersOverlay.kt) */ }
                            s.invoicesOpen.value -> { /* Invoices overlay: issue 21 (ui/InvoicesOverlay.kt) */ }
                            s.addOnsOpen.value -> AddOnsOverlay(
                                s.mode.value.isTechnik, offlineStore, s.qaServer, s.qaSession.value,
                                s.user.value?.username ?: L("Technik"), s.addOnDirty, s.pendingAddOnLeave,
                                s.customerAddOnCatalog, s.customerAddOnLoadError, s.addOnServerMessage,
                                s.addOnSendError, s.addOnOverwriteVersion,
                            )
                            else -> when (s.screen.value) {
                                AppScreen.DASHBOARD -> Dashboard(s)
                                AppScreen.CHECK -> { /* CHECK screen: issue 18 (ui/CheckScreen.kt) */ }
                                AppScreen.QUOTE -> { /* QUOTE screen: issue 18 (ui/QuoteScreen.kt) */ }
                                AppScreen.ORDERS -> { /* ORDERS screen: issue 19 (ui/OrdersScreen.kt) */ }
                                AppScreen.SETTINGS -> { /* SETTINGS screen: issue 20 (ui/SettingsScreen.kt) */ }
                                AppScreen.OPTIONS -> Options(s)
                                AppScreen.USERS -> {
                                    val users = remember { mutableStateOf(offlineStore.loadUsers()) }
                                    UsersScreen(
                                        users.value, { users.value = it; offlineStore.saveUsers(it) }, s.user.value,
                                        s.qaServer, s.qaSession.value, remember { LicenseConfig.client() },
                                        { offlineStore.loadCustomers() }, offlineStore::linkCustomerAccount,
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
    val go = {
        navKey.value = nav.key
        navTick.value += 1
        addOnsOpen.value = false
        customersOpen.value = false
        invoicesOpen.value = false
        when (val target = nav.target) {
            is DesktopNavTarget.Open -> {
                showImportChooser.value = false
                screen.value = target.screen
                orderScope.value = target.orders
                settingsStart.value = target.settings
                pricingCheckStart.value = target.pricingCheck
            }
            // A second click while the chooser is already open goes straight to the file picker.
            DesktopNavTarget.Import -> if (showImportChooser.value) requestImport() else showImportChooser.value = true
            DesktopNavTarget.Customers -> { showImportChooser.value = false; customersOpen.value = true }
            DesktopNavTarget.Invoices -> { showImportChooser.value = false; invoicesOpen.value = true }
            DesktopNavTarget.AddOns -> {
                showImportChooser.value = false
                addOnsOpen.value = true
                addOnSendError.value = ""
                addOnServerMessage.value = ""
                customerAddOnLoadError.value = null
                qaSession.value?.let { session ->
                    serverScope.launch { loadCustomerAddOnCatalog(qaServer, session, offlineStore, customerAddOnCatalog) }
                }
            }
        }
    }
    if (addOnsOpen.value && addOnDirty.value && nav.target != DesktopNavTarget.AddOns) {
        pendingAddOnLeave.value = { addOnDirty.value = false; pendingAddOnLeave.value = null; go() }
    } else {
        go()
    }
}

internal fun logout(s: AppRootState) {
    s.user.value = null
    s.internalsUnlocked.value = false
    s.qaSession.value = null
    s.screen.value = AppScreen.DASHBOARD
    s.showImportChooser.value = false
}

@Composable
private fun LocalLogin(s: AppRootState, customerLicense: Boolean) {
    Text(L("Anmelden"))
}

@Composable
private fun Sidebar(s: AppRootState, onNav: (DesktopNavItem) -> Unit) {
    val palette = LocalDesktopPalette.current
    Column(
        Modifier.width(220.dp).fillMaxHeight().background(palette.navigation).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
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
    }
}

/** The sidebar of each work area. */
internal fun navItems(mode: UserMode): List<DesktopNavItem> {
    val home = DesktopNavItem("dashboard", "Übersicht", DesktopGlyph.HOME, DesktopNavTarget.Open(AppScreen.DASHBOARD))
    val import = DesktopNavItem("import", "Datei laden", DesktopGlyph.UPLOAD, DesktopNavTarget.Import)
    val options = DesktopNavItem("options", "Optionen", DesktopGlyph.OPTIONS, DesktopNavTarget.Open(AppScreen.OPTIONS))
    val requests = DesktopNavItem("requests", "Anfragen", DesktopGlyph.FILE, DesktopNavTarget.Open(AppScreen.ORDERS, DesktopOrderScope.REQUESTS))
    val orders = DesktopNavItem("orders", "Aufträge", DesktopGlyph.CART, DesktopNavTarget.Open(AppScreen.ORDERS, DesktopOrderScope.ORDERS))
    val addOns = DesktopNavItem("addons", "Zusatzleistungen", DesktopGlyph.PLUS, DesktopNavTarget.AddOns)
    return when (mode) {
        UserMode.CUSTOMER -> listOf(
            home, import,
            DesktopNavItem("quote", "Angebot", DesktopGlyph.OFFER, DesktopNavTarget.Open(AppScreen.QUOTE)),
            DesktopNavItem("my-orders", "Meine Aufträge", DesktopGlyph.CART, DesktopNavTarget.Open(AppScreen.ORDERS)),
            addOns, options,
        )
        UserMode.EMPLOYEE -> listOf(
            home, import,
            DesktopNavItem("quote", "Angebot", DesktopGlyph.OFFER, DesktopNavTarget.Open(AppScreen.QUOTE)),
            requests, orders,
            DesktopNavItem("customers", "Kunden", DesktopGlyph.USERS, DesktopNavTarget.Customers),
            DesktopNavItem("invoices", "Rechnungen", DesktopGlyph.CALC, DesktopNavTarget.Invoices),
            options,
        )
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
private fun Dashboard(s: AppRootState) {
    Text(L("Übersicht"))
}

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
    Text(L("Datei laden"))
}

@Composable
private fun Options(s: AppRootState) {
    Text(L("Optionen"))
}
