/*
 * Suspends on CadAnalyzer.analyzeAsync(target) and returns the resulting GeometryAnalysis as is.
 */
package com.selnotra.desktop

import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

internal suspend fun analyzeLoadedFile(target: File): GeometryAnalysis = CadAnalyzer.analyzeAsync(target)
