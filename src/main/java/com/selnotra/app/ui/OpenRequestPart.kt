package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.data.DigitalInvoiceExporter
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.UserMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a request's part as the draft, tied to that request through pendingRequestId: the request
 * as a draft, its file analysed into it, material, thickness and quantity kept from the request as
 * an import does for its order row. A draft already tied to the request stays as it is. Then, as
 * after an import, Technik checks it and the office quotes it.
 */
internal suspend fun openRequestPart(
    order: LocalOrder,
    store: OfflineStore,
    draft: MutableState<QuoteDraft>,
    quoteCheckStep: MutableState<Int>,
    screen: MutableState<AppScreen>,
    mode: UserMode,
) {
    if (draft.value.pendingRequestId != order.id) {
        val geometry = withContext(Dispatchers.IO) { CadAnalyzer.analyzeAsync(File(order.localFilePath)) }
        val asset = ImportedAsset(order.fileName, order.localFilePath, order.fileMimeType, order.fileSizeBytes, geometry)
        draft.value = QuotePipeline.applyImport(DigitalInvoiceExporter.draftFromOrder(order, store.loadUsers()), asset)
            .copy(material = order.material, thicknessMm = order.thicknessMm, quantity = order.quantity, pendingRequestId = order.id)
        store.saveDraft(draft.value)
    }
    quoteCheckStep.value = 2
    screen.value = if (mode.isTechnik) AppScreen.CHECK else AppScreen.QUOTE
}
