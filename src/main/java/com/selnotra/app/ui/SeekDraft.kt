/*
 * Runs the bend-sequence search off the caller's thread, then clears seeking and hands a found
 * draft to onDraft or, when none is found, writes a note to seekNote.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.BendSequencePlanner
import com.selnotra.app.domain.GeometryMeshFace
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun seekDraft(
    onDraft: (QuoteDraft) -> Unit,
    draft: QuoteDraft,
    machine: MachineProfile,
    tool: ToolSetup,
    mesh: List<GeometryMeshFace>,
    seeking: MutableState<Boolean>,
    seekNote: MutableState<String>,
) {
    // Dispatchers.Default suits this CPU-bound search; withContext resumes on the caller's
    // dispatcher afterwards.
    val found = withContext(Dispatchers.Default) {
        BendSequencePlanner.seek(draft, machine, tool, mesh)
    }
    seeking.value = false
    // A null result means no sequence works with this tool; seekNote is written only then, so an
    // earlier note stays when a draft is found.
    if (found != null) onDraft(found) else seekNote.value =
        "Das Programm hat die Reihenfolgen gepr\u00fcft. Mit diesem Werkzeug geht keine."
}
