package com.selnotra.app.data

import androidx.compose.runtime.internal.StabilityInferred
import com.selnotra.app.domain.GeometryMeshFace
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 1)
object CadCoreBridge {
    fun parse(json: JSONObject): Report {
        // A missing section becomes an empty object, so every lookup below falls back to its
        // default instead of failing.
        val flat = json.optJSONObject("flat") ?: JSONObject()
        val body = json.optJSONObject("bodyExtent") ?: JSONObject()
        // Entries that are not JSON objects are skipped.
        val materials = json.optJSONArray("materials").orEmpty().mapNotNull { (it as? JSONObject)?.let { material -> MaterialNote(material.optString("value"), material.optString("kind"), material.optString("provenance")) } }
        val bends = json.optJSONArray("bends").orEmpty().mapNotNull { item ->
            (item as? JSONObject)?.let { bend ->
                val intervals = bend.optJSONArray("intervals")
                    .orEmpty()
                    .mapNotNull { interval -> (interval as? JSONObject)?.let { IntervalReport(it.optDouble("start"), it.optDouble("end"), it.optDouble("length"), it.optDouble("confidence")) } }
                val warnings = bend.optJSONArray("warnings").orEmpty().map { it.toString() }
                // A missing or JSON-null id becomes -1, and an absent flangeA or flangeB becomes
                // -1. An absent directionSign stays null rather than 0. Missing numeric fields
                // read as NaN.
                BendReport(
                    id = if (bend.has("id") && !bend.isNull("id")) bend.optInt("id") else -1,
                    type = bend.optString("type"), length = bend.optDouble("length"),
                    lengthSource = bend.optString("lengthSource", "UNKNOWN"),
                    lengthConfidence = bend.optDouble("lengthConfidence"),
                    flangeExtent = bend.optDouble("flangeExtent"),
                    innerRadius = bend.optDouble("innerRadius"), outerRadius = bend.optDouble("outerRadius"),
                    includedInsideAngle = bend.optDouble("includedInsideAngle"),
                    bendRotationAngle = bend.optDouble("bendRotationAngle"),
                    axis = bend.optJSONArray("axis").orEmpty().mapNotNull { (it as? Number)?.toDouble() },
                    origin = bend.optJSONArray("origin").orEmpty().mapNotNull { (it as? Number)?.toDouble() },
                    intervals = intervals, warnings = warnings,
                    evidence = bend.optString("evidence"),
                    flangeA = if (bend.has("flangeA")) bend.optInt("flangeA") else -1,
                    flangeB = if (bend.has("flangeB")) bend.optInt("flangeB") else -1,
                    bendAllowance = bend.optDouble("bendAllowance"),
                    bendDeduction = bend.optDouble("bendDeduction"),
                    kFactor = bend.optDouble("kFactor"),
                    directionSign = if (bend.has("directionSign")) bend.optInt("directionSign") else null,
                    sourceRawBendIds = bend.optJSONArray("sourceRawBendIds").orEmpty().map { it.toString() },
                    deduplicationReason = bend.optString("deduplicationReason"),
                )
            }
        }
        val holes = flat.optJSONArray("holes").orEmpty().mapNotNull { (it as? JSONObject)?.let { hole -> HoleReport(hole.optDouble("diameter"), hole.optDouble("x"), hole.optDouble("y")) } }
        val slots = flat.optJSONArray("slots").orEmpty().mapNotNull { (it as? JSONObject)?.let { slot -> SlotReport(slot.optDouble("width"), slot.optDouble("length"), slot.optDouble("x"), slot.optDouble("y")) } }
        val terms = flat.optJSONArray("lengthTerms").orEmpty().mapNotNull { (it as? JSONObject)?.let { term -> LengthTerm(term.optString("name"), term.optDouble("millimeters"), term.optString("note")) } }
        // Object entries become "kind: detail", for example "GAP: 0.4 mm". Any other entry is kept
        // as its text, so no conflict is lost.
        val conflicts = flat.optJSONArray("conflicts").orEmpty().map { item -> (item as? JSONObject)?.let { "${it.optString("kind")}: ${it.optString("detail")}" } ?: item.toString() }

        // Warnings are ordered as import notes, then each bend's warnings in bend order, then
        // cross-format warnings and conflicts. The list stays mutable because the cross-format
        // entries are appended below.
        val aggregateWarnings = buildList {
            json.optJSONArray("importNotes").orEmpty().forEach { add(it.toString()) }
            bends.forEach { bend -> addAll(bend.warnings) }
        }.toMutableList()

        val crossFormat = json.optJSONObject("crossFormat")
        crossFormat?.optJSONArray("warnings").orEmpty().forEach { aggregateWarnings.add(it.toString()) }
        // Unlike the flat conflicts, entries here that are not objects are dropped.
        crossFormat?.optJSONArray("conflicts").orEmpty().forEach { conflict ->
            (conflict as? JSONObject)?.let { aggregateWarnings.add("CONFLICT ${it.optString("field")}: ${it.optString("detail")}") }
        }

        // Either signal sets the flag. Any import note, bend warning or cross-format message
        // containing the token counts.
        val hasMaterialConflict =
            crossFormat?.optString("materialStatus") == "MATERIAL_CONFLICT" ||
                aggregateWarnings.any { it.contains("MATERIAL_CONFLICT") }

        // Missing importStatus reads as IMPORT_FAILED and missing flat status as INVALID_GEOMETRY.
        // blankArea and blankCutLength become 0.0 when NaN, infinite or not positive. cutoutCount
        // counts every raw cutout entry, while cutouts drops entries with non-positive width or
        // length, so the two can differ. Mesh triangles with fewer than nine values are skipped,
        // and distinct keeps the first occurrence of each warning in order.
        return Report(
            ok = json.optBoolean("ok"), error = json.optString("error"),
            importStatus = json.optString("importStatus", "IMPORT_FAILED"), representation = json.optString("representation"),
            thickness = json.optDouble("thickness"), thicknessConfidence = json.optDouble("thicknessConfidence"),
            topology = json.optString("topology"),
            bodyX = body.optDouble("x"), bodyY = body.optDouble("y"), bodyZ = body.optDouble("z"),
            outlineWidth = flat.optDouble("longExtent"), outlineHeight = flat.optDouble("shortExtent"),
            blankArea = flat.optDouble("blankArea", 0.0).takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
            blankCutLength = flat.optDouble("blankCutLength", 0.0).takeIf { it.isFinite() && it > 0.0 } ?: 0.0,
            flangeLengths = flat.optJSONArray("flangeLengths").orEmpty().mapNotNull { (it as? Number)?.toDouble()?.takeIf { n -> n > 0.0 } },
            // Each triangle is nine values x0,y0,z0,x1,y1,z1,x2,y2,z2, split into per-axis lists.
            previewMesh = json.optJSONArray("previewMesh").orEmpty().mapNotNull { (it as? JSONArray)?.let { tri -> if (tri.length() < 9) null else GeometryMeshFace(listOf(tri.optDouble(0), tri.optDouble(3), tri.optDouble(6)), listOf(tri.optDouble(1), tri.optDouble(4), tri.optDouble(7)), listOf(tri.optDouble(2), tri.optDouble(5), tri.optDouble(8))) } }, flatStatus = flat.optString("status", "INVALID_GEOMETRY"),
            kFactor = flat.optDouble("kFactor"), kSource = flat.optString("kSource"),
            geometryConfidence = flat.optString("geometryConfidence"), parameterConfidence = flat.optString("parameterConfidence"),
            flatConfidence = flat.optString("flatConfidence"),
            cutoutCount = flat.optJSONArray("cutouts")?.length() ?: 0, materials = materials, bends = bends, holes = holes, slots = slots,
            cutouts = flat.optJSONArray("cutouts").orEmpty().mapNotNull { item -> (item as? JSONObject)?.let { cutout -> val width = cutout.optDouble("width", 0.0); val length = cutout.optDouble("length", 0.0); if (width <= 0.0 || length <= 0.0) null else SlotReport(width, length, cutout.optDouble("x"), cutout.optDouble("y")) } },
            lengthTerms = terms, conflicts = conflicts, warnings = aggregateWarnings.distinct(),
            materialAlignment = crossFormat?.optString("alignment"),
            materialConflict = hasMaterialConflict,
            rawReport = json,
        )
    }
}
