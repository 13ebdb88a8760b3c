package com.selnotra.app.domain

/**
 * Überträgt eine Stücklistenzeile auf den Entwurf. Werkstoff und Dicke kommen
 * nur aus der Liste, wo die Datei keinen verwertbaren Wert hat; weichen Datei
 * und Liste ab, bleibt der Dateiwert und ein Hinweis wird ergänzt. Menge und
 * (falls angegeben) Fertigungsart stammen aus der Liste.
 */
object BomApply {

    fun apply(draft: QuoteDraft, line: BomLine): Pair<QuoteDraft, List<String>> {
        val notes = mutableListOf<String>()

        // Werkstoff: Liste nur, wo die Datei keinen erkennbaren hat; Abweichung wird angezeigt
        val listMaterial = MaterialLibrary.knownName(line.material)
        // Both names go through knownName, so only recognised names are compared, but the raw file
        // value is what gets kept.
        val fileMaterial = MaterialLibrary.knownName(draft.material)
        val material = when {
            fileMaterial.isBlank() && listMaterial.isNotBlank() -> listMaterial
            fileMaterial.isNotBlank() && listMaterial.isNotBlank() && fileMaterial != listMaterial -> {
                notes += "Werkstoff laut Datei $fileMaterial, laut Stückliste $listMaterial"
                draft.material
            }
            else -> draft.material
        }

        // Dicke: ohne Datei-Wert gewinnt die Liste still. Weichen beide um mehr
        // als 0,05 mm ab, bleibt der Datei-Wert, plus Hinweis.
        val listT = line.thicknessMm.replace(',', '.').toDoubleOrNull()
        // A comma becomes a dot so German decimals parse: "1,5" gives 1.5.
        val fileT = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
        val thickness = when {
            (fileT == null || fileT <= 0.0) && listT != null && listT > 0.0 -> line.thicknessMm
            // The tolerance is strictly greater than 0.05 mm: file 2,0 against list 2,1 adds a
            // note, while 2,0 against 2,04 does not.
            fileT != null && listT != null && kotlin.math.abs(fileT - listT) > 0.05 -> {
                notes += "Dicke laut Datei ${draft.thicknessMm} mm, laut Stückliste ${line.thicknessMm} mm"
                draft.thicknessMm
            }
            else -> draft.thicknessMm
        }

        // Fertigungsart: Angabe der Stückliste gewinnt, sonst aus der Datei abgeleitet
        val fromList = ManufacturingProcess.fromOrderText(line.category)
        val tube = TubeProfile.decode(draft.tubeSpec)
        // When the category text is not recognised, the process is derived from the draft itself.
        val process = fromList ?: ManufacturingProcess.of(draft)
        if (fromList == ManufacturingProcess.TUBE_LASER) {
            notes += if (tube != null) "Rohrlaserteil laut Stückliste — ${tube.label}"
                     else "Rohrlaserteil laut Stückliste — Rohrprofil im STEP nicht erkannt"
        }
        if (fromList == ManufacturingProcess.PUNCH) notes += "Stanzteil laut Stückliste"
        // A file that decodes as a tube but is listed as another process keeps the list's process
        // and only gets a note.
        if (fromList != null && fromList != ManufacturingProcess.TUBE_LASER && tube != null) {
            notes += "Datei ist ein Rohr (${tube.label}), Stückliste sagt ${fromList.label}"
        }

        // Blechdicke = Rohrwand, wo keine Dicke bekannt ist
        val thicknessMm = if (process == ManufacturingProcess.TUBE_LASER && tube != null &&
            (thickness.replace(',', '.').toDoubleOrNull() ?: 0.0) <= 0.0
        ) TubeProfile.mm(tube.wallMm) else thickness

        // Quantity and process code are always taken from the line, whatever the file says.
        return draft.copy(
            material = material,
            thicknessMm = thicknessMm,
            quantity = line.quantity.toString(),
            process = process.code,
        ) to notes
    }
}
