/*
 * Delegates to CadAnalyzer.analyzeAsync, returning its geometry analysis for target unchanged.
 */
package com.selnotra.desktop

import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

internal suspend fun analyzeImportTarget(target: File): GeometryAnalysis = CadAnalyzer.analyzeAsync(target)
