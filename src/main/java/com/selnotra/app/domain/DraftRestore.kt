package com.selnotra.app.domain

/** Merging a saved entry back into fresh analysis. */
object DraftRestore {
    /** Whether a restore must re-read the file: the draft names a file but lacks either its model
     * features or all of its file-derived geometry. */
    fun needsFile(draft: QuoteDraft): Boolean =
        draft.fileName.isNotBlank() &&
            draft.localFilePath.isNotBlank() &&
            (draft.modelFeatures.isEmpty() || draft.estimatedFlatLengthMm.isBlank() &&
                draft.measuredFlatLengthMm.isBlank() && draft.flatExtentSource.isBlank() &&
                draft.kFactorSource.isBlank() && draft.manufacturingBends.isEmpty())

    /** Takes the file-derived geometry and evidence from [fresh] and keeps everything else from
     * [saved]. A manually entered tube profile in [saved] is kept. */
    fun restoreDerived(saved: QuoteDraft, fresh: QuoteDraft): QuoteDraft =
        saved.copy(
            measuredFlatLengthMm = fresh.measuredFlatLengthMm,
            measuredFlatWidthMm = fresh.measuredFlatWidthMm,
            flatExtentSource = fresh.flatExtentSource,
            estimatedFlatLengthMm = fresh.estimatedFlatLengthMm,
            estimatedFlatWidthMm = fresh.estimatedFlatWidthMm,
            estimatedFlatSource = fresh.estimatedFlatSource,
            estimatedFlatAreaMm2 = fresh.estimatedFlatAreaMm2,
            dxfUnitStatus = fresh.dxfUnitStatus,
            slotSpecifications = fresh.slotSpecifications,
            cutoutSpecifications = fresh.cutoutSpecifications,
            contourIssue = fresh.contourIssue,
            openCutCount = fresh.openCutCount,
            openCutLengthMm = fresh.openCutLengthMm,
            filePartCount = fresh.filePartCount,
            extraOutlinePolylines = fresh.extraOutlinePolylines,
            openCutPolylines = fresh.openCutPolylines,
            islandPolylines = fresh.islandPolylines,
            markPolylines = fresh.markPolylines,
            fileCirclesOnly = fresh.fileCirclesOnly,
            fileLayerDoubts = fresh.fileLayerDoubts,
            fileEngravingWork = fresh.fileEngravingWork,
            textMarks = fresh.textMarks,
            contourNotes = fresh.contourNotes,
            drawingBendInstruction = fresh.drawingBendInstruction,
            manufacturingBends = fresh.manufacturingBends,
            kFactorSource = fresh.kFactorSource,
            flatKFactor = fresh.flatKFactor,
            modelFeatures = fresh.modelFeatures,
            tubeSpec = if (TubeProfile.decode(saved.tubeSpec)?.manual == true) saved.tubeSpec else fresh.tubeSpec,
        )
}
