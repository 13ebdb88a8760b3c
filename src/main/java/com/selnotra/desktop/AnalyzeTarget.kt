/*
 * Runs CAD analysis on a file and lets any exception reach the caller.
 */
package com.selnotra.desktop

import com.selnotra.app.data.CadAnalyzer
import java.io.File

internal suspend fun analyzeTarget(target: File) = CadAnalyzer.analyzeAsync(target)
