/*
 * Runs CAD analysis on a file and returns null if it throws.
 */
package com.selnotra.desktop

import com.selnotra.app.data.CadAnalyzer
import java.io.File

internal suspend fun analyzeFile(file: File) = runCatching {
    CadAnalyzer.analyzeAsync(file)
}.getOrNull()
