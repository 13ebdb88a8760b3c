package com.selnotra.app.ui

import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

// Returns null when the analysis fails.
internal fun analyzeGeometry(file: File, wanted: Double): GeometryAnalysis? =
    runCatching { CadAnalyzer.analyzeWithKFactor(file, wanted) }.getOrNull()
