package com.selnotra.app.ui

import androidx.compose.runtime.ProduceStateScope
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.QuoteDraft
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Produces the preview geometry for the draft's local file. An imported
 * geometry with a usable mesh is shown first, then replaced by the result
 * loaded on the IO dispatcher. */
internal class ImportedPreviewAnalysis(
    private val draft: QuoteDraft,
    private val importedGeometry: GeometryAnalysis?,
) {
    suspend operator fun invoke(scope: ProduceStateScope<GeometryAnalysis?>) {
        val path = draft.localFilePath
        // A blank path, or a path that is not a regular file, clears the preview without loading.
        if (path.isBlank()) {
            scope.value = null
            return
        }
        val file = File(path)
        if (!file.isFile) {
            scope.value = null
            return
        }
        // Fewer than three mesh entries skips the early value; the preview keeps its prior value
        // until the IO load finishes.
        if ((importedGeometry?.stepMesh?.size ?: 0) >= 3) {
            scope.value = importedGeometry
        }
        scope.value = withContext(Dispatchers.IO) { analyzePreview(draft, file) }
    }
}
