package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ShopPack
import com.selnotra.app.data.ShopPackRestore
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.BomApply
import com.selnotra.app.domain.DraftRestore
import com.selnotra.app.domain.DxfUnits
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.UserMode

import java.io.File

/**
 * Übernimmt eine importierte Datei in den Entwurf. Sicherungsdateien
 * werden nicht importiert, sondern höchstens zur Wiederherstellung
 * vorgemerkt. Sonst wird der Entwurf mit der passenden Bestellposition
 * abgeglichen und je nach Rolle zur Prüfung bzw. zum Angebot gewechselt.
 */
internal suspend fun importAssetFlow(
    asset: ImportedAsset?,
    store: OfflineStore,
    draftState: MutableState<QuoteDraft>,
    showImportChooserState: MutableState<Boolean>,
    modeState: MutableState<UserMode>,
    internalsUnlockedState: MutableState<Boolean>,
    restoreArmedState: MutableState<Boolean>,
    restoreFileState: MutableState<File?>,
    backupNoticeState: MutableState<String?>,
    quoteCheckStep: MutableState<Int>,
    screenState: MutableState<AppScreen>,
) {
    if (asset == null) {
        return
    }

    // Dieselbe Datei wie im Entwurf, dem aber die Datei fehlt: nur die
    // abgeleiteten Werte aus einem frischen Import wiederherstellen.
    val current = draftState.value
    // The file path matches the draft, but the draft still needs its file. A fresh import runs
    // and only the derived values are copied into the current draft.
    if (asset.localPath == current.localFilePath && DraftRestore.needsFile(current)) {
        // The DXF units question Technik answered on CHECK (its key confirmed) stays answered.
        val answered = asset.geometry?.takeIf { "dxf_units" in current.confirmedEvidenceKeys }?.let(DxfUnits::applyUserMillimetres)
        draftState.value = DraftRestore.restoreDerived(current, QuotePipeline.applyImport(current, answered?.let { asset.copy(geometry = it) } ?: asset))
        store.saveDraft(draftState.value)
        return
    }
    // Dieselbe Datei ist bereits übernommen: nichts zu tun.
    if (asset.localPath == draftState.value.localFilePath) {
        return
    }

    // Eine SelnoTra-Sicherung ist kein Angebotsauftrag: CAD-Namen werden
    // nur nach Name und MIME-Typ eingeordnet, andere vorhandene Dateien
    // zusätzlich nach ihrem Inhalt.
    val backupFile = File(asset.localPath)
    val backupKind = when {
        // For CAD names the file content is never read, so classification uses only the name and
        // MIME type.
        ShopPack.looksLikeCadName(asset.name) -> ShopPackRestore.classify(asset.name, asset.mimeType, "")
        // If the content check returns null, classification falls back to the name and MIME type.
        backupFile.isFile -> ShopPackRestore.classifyFile(backupFile, asset.name, asset.mimeType)
            ?: ShopPackRestore.classify(asset.name, asset.mimeType, "")
        else -> ShopPackRestore.classify(asset.name, asset.mimeType, "")
    }
    if (backupKind != ShopPackRestore.FileKind.NONE) {
        showImportChooserState.value = false
        if (ShopPackRestore.mayRestore(modeState.value, internalsUnlockedState.value, restoreArmedState.value)) {
            restoreFileState.value = File(asset.localPath)
        } else {
            backupNoticeState.value = "Diese Datei ist eine SelnoTra-Sicherung. Sie wird über „Datei öffnen“ nicht eingespielt. " +
                    "Wiederherstellen nur unter Technik → Einstellungen → Sicherung → „Sicherung laden“."
        }
        // The restore arm is cleared on every path, so it applies only to the very next imported
        // file.
        restoreArmedState.value = false
        return
    }
    restoreArmedState.value = false

    // Eine Stücklistenzeile gilt wie beim Auftrag (BomApply): Material und Dicke aus der Datei,
    // nicht aus dem vorigen Teil; Menge und Fertigungsart aus der Liste.
    draftState.value = asset.bomLine?.let { line ->
        BomApply.apply(QuotePipeline.applyImport(draftState.value.copy(material = "", thicknessMm = ""), asset), line).first
    } ?: QuotePipeline.applyImport(draftState.value, asset)
    store.saveDraft(draftState.value)
    showImportChooserState.value = false

    // Nach dem Import zu Schritt 2 (Prüfen); das Ziel hängt von der Rolle ab.
    quoteCheckStep.value = 2
    screenState.value = when {
            modeState.value.isTechnik -> AppScreen.CHECK
            // Roles other than technician, customer and employee go to the dashboard.
            modeState.value.isCustomer || modeState.value.isEmployee -> AppScreen.QUOTE
            else -> AppScreen.DASHBOARD
        }

}
