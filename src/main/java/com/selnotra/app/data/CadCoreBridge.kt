package com.selnotra.app.data

import com.selnotra.app.domain.GeometryMeshFace
import java.io.File

object CadCoreBridge {

    /**
     * Viewer axis order for the preview mesh: the widest in-plane axis, the other in-plane axis,
     * then the axis the bend lines mostly run along, followed by -1 when that order is left-handed
     * (so the last axis gets mirrored) or 1 otherwise.
     */
    private fun viewerAxes(report: Report): List<Int>? {
        val mesh = report.previewMesh
        if (mesh.isEmpty()) return null
        // Only a bend axis with a component above 0.9 in magnitude sets the orientation. Without
        // one, the mesh stays in its own axes.
        val axis = report.bends.map { it.axis }.firstOrNull { a ->
            a.size == 3 && a.any { Math.abs(it) > 0.9 }
        } ?: return null
        val depth = axis.indices.maxByOrNull { Math.abs(axis[it]) } ?: return null
        val plane = (0..2).filter { it != depth }
        val spans = plane.associateWith { index ->
            val v = mesh.flatMap { face -> when (index) { 0 -> face.x; 1 -> face.y; else -> face.z } }
            if (v.isEmpty()) 0.0 else v.max() - v.min()
        }
        // On equal spans, the lower axis index is taken as wide.
        val wide = plane.maxByOrNull { spans[it] ?: 0.0 } ?: return null
        // Plane always holds two axes, so this is the remaining one.
        val high = plane.first { it != wide }
        val cycles = listOf(listOf(0, 1, 2), listOf(1, 2, 0), listOf(2, 0, 1))
        // Cyclic orders of 0, 1, 2 keep handedness; any other order is a swap and would mirror the
        // mesh. For example, wide 1, high 0, depth 2 is not cyclic, so the last axis is negated.
        val mirrored = listOf(wide, high, depth) !in cycles
        return listOf(wide, high, depth, if (mirrored) -1 else 1)
    }

    private fun orientForViewer(report: Report): List<GeometryMeshFace> {
        val axes = viewerAxes(report) ?: return report.previewMesh
        fun pick(face: GeometryMeshFace, index: Int): List<Double> = when (index) {
            0 -> face.x
            1 -> face.y
            else -> face.z
        }
        return report.previewMesh.map { face ->
            GeometryMeshFace(
                pick(face, axes[0]),
                pick(face, axes[1]),
                pick(face, axes[2]).map { it * axes[3] },
                face.colorArgb,
                true,
            )
        }
    }

    /** Each fold line as origin (3), direction (3) and length, in viewer axes. */
    private fun foldLinesForViewer(report: Report): List<List<Double>> {
        // Fold lines are only produced when the mesh is reoriented, so they never come out in
        // mismatched axes.
        val axes = viewerAxes(report) ?: return emptyList()
        return report.bends.mapNotNull { bend ->
            val point = bend.origin.takeIf { it.size == 3 } ?: return@mapNotNull null
            // Bends with a malformed origin or axis are dropped, not failed.
            val direction = bend.axis.takeIf { it.size == 3 } ?: return@mapNotNull null
            listOf(
                point[axes[0]],
                point[axes[1]],
                point[axes[2]] * axes[3],
                direction[axes[0]],
                direction[axes[1]],
                direction[axes[2]] * axes[3],
                bend.length,
            )
        }
    }

    /** The CAD report executable: the SELNOTRA_CAD_REPORT override first, then the known candidate locations. */
    fun binary(): File? {
        // An override that is not an executable file is ignored, and the search falls through to
        // the candidates.
        System.getenv("SELNOTRA_CAD_REPORT")?.takeIf { it.isNotBlank() }?.let(::File)
            ?.takeIf { it.isFile && it.canExecute() }
            ?.let { return it }
        val os = System.getProperty("os.name") ?: ""
        val arch = System.getProperty("os.arch") ?: ""
        val composeRes = System.getProperty("compose.application.resources.dir")
        val userDir = System.getProperty("user.dir") ?: ""
        // The extracted resource is appended, so it is tried only after every candidate path.
        val candidates = CadReportPaths.candidateFiles(os, arch, composeRes, userDir) +
            listOfNotNull(resourceExtracted(os, arch))
        return candidates.firstOrNull { it.isFile && it.canExecute() }
    }
}
