package com.selnotra.app.data

import java.io.File

/**
 * Companion files sitting next to a CAD file: the 3D model or flat pattern
 * that goes with a drawing, or the DXF/PDF sheet that goes with a model.
 * Matching by shared base name. If the exact name is absent, fall back to the
 * shared leading part number only when that resolves to one unambiguous companion.
 */
object CadCompanionFiles {

    private val geometryOrder = listOf("stp", "step", "ste", "dxf")
    private val solidOrder = listOf("stp", "step", "ste")
    private val drawingOrder = listOf("dxf", "pdf")

    /** 3D model (STEP preferred, DXF fallback) belonging to a DXF/PDF; null when there is none. */
    fun geometryFor(drawing: File): File? =
        companion(drawing, geometryOrder, minBytes = 32L)

    /** STEP solid belonging to a DXF/PDF; unlike [geometryFor], no DXF fallback. */
    fun solidFor(drawing: File): File? =
        companion(drawing, solidOrder, minBytes = 32L)

    /** DXF flat pattern belonging to a DXF/PDF; unlike [geometryFor], STEP files are not considered. */
    fun flatFor(drawing: File): File? =
        companion(drawing, listOf("dxf"), minBytes = 32L)

    /** Sheet (DXF preferred, PDF fallback) belonging to a STEP; null when there is none. */
    fun drawingFor(geometry: File): File? =
        companion(geometry, drawingOrder, minBytes = 1L)

    /** Existing companions of a file, without duplicates and without the file itself. */
    fun siblingsToImport(source: File): List<File> {
        // Canonical paths let one file reached through different paths count once and still match
        // the source.
        val own = source.canonicalFile.absolutePath
        return listOfNotNull(solidFor(source), flatFor(source), geometryFor(source), drawingFor(source))
            .map { it.canonicalFile }
            .distinctBy { it.absolutePath }
            .filter { it.absolutePath != own }
    }

    /** Geschwister mit Kennzeichen, ob der Basisname gleich ist (true = gleicher Basisname). */
    fun siblingsWithMatch(source: File): List<Pair<File, Boolean>> {
        val stem = source.nameWithoutExtension
        // False means the sibling was matched only by part number.
        return siblingsToImport(source).map { it to it.nameWithoutExtension.equals(stem, ignoreCase = true) }
    }

    /** Kurzbeschreibung der Rolle einer Datei nach Endung. */
    fun purposeOf(file: File): String = when (file.extension.lowercase()) {
        "ste", "stp", "step" -> "3D-Modell (Biegerichtungen, genaue Form)"
        "dxf" -> "Abwicklung (Zuschnitt, Biegelinien)"
        "pdf" -> "Zeichnung (Maße und Angaben)"
        else -> ""
    }

    private fun companion(source: File, extensions: List<String>, minBytes: Long): File? {
        val dir = source.parentFile ?: return null
        val ownName = source.name.lowercase()
        // A null listing is treated as no companions.
        val siblings = (dir.listFiles() ?: emptyArray()).filter {
            // The length check is strict: a geometry file must exceed 32 bytes, and a sheet must
            // exceed 1 byte. Names are compared case-insensitively, so the source itself is never
            // its own companion.
            it.isFile && it.length() > minBytes && it.name.lowercase() != ownName &&
                it.extension.lowercase() in extensions
        }
        if (siblings.isEmpty()) return null
        // The exact base name still wins. Only otherwise fall back to the leading
        // part number, so variants like 80442 and 80442p5_pm stay distinct.
        var pool = siblings.filter { it.nameWithoutExtension.equals(source.nameWithoutExtension, ignoreCase = true) }
        if (pool.isEmpty()) {
            // A stem without a part number gets no fallback. "80442_rev2" yields "80442", but
            // "80442p5_pm" yields nothing.
            val part = partNumber(source.nameWithoutExtension) ?: return null
            val byPart = siblings.filter { partNumber(it.nameWithoutExtension) == part }
            pool = when {
                byPart.isEmpty() -> return null
                byPart.size == 1 -> byPart
                else -> byPart.uniquePreferred(extensions) ?: return null
            }
        }
        // The lowest index in the extension list wins, so "stp" beats "step".
        return pool.minByOrNull { extensions.indexOf(it.extension.lowercase()) }
    }

    /**
     * Walks the extensions in preference order and keeps the first one with exactly one candidate.
     * With 80442_a.stp, 80442_b.stp and 80442.dxf, "stp" has two matches, so the DXF is returned.
     */
    private fun List<File>.uniquePreferred(extensions: List<String>): List<File>? {
        for (ext in extensions) {
            val matches = filter { it.extension.equals(ext, ignoreCase = true) }
            if (matches.size == 1) return matches
        }
        return null
    }

    /** Leading part number of a file stem: at least five digits, followed by _, -, ., a space or the end. */
    private fun partNumber(stem: String): String? =
        Regex("^(\\d{5,})(?:[_\\-. ]|$)").find(stem)?.groupValues?.get(1)
}
