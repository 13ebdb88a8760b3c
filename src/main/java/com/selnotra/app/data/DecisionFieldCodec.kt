/*
 * Converts DecisionField lists to a JSON array string and back, with one object per field holding
 * its id, label, auto and current values, wire status and note. Decoding is lenient.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.DecisionField
import com.selnotra.app.domain.FieldOriginStatus
import org.json.JSONArray
import org.json.JSONObject

object DecisionFieldCodec {
    fun encode(fields: List<DecisionField>): String {
        val array = JSONArray()
        for (field in fields) {
            array.put(
                JSONObject()
                    .put("id", field.id)
                    .put("label", field.label)
                    .put("autoValue", field.autoValue)
                    .put("currentValue", field.currentValue)
                    .put("status", field.status.wire)
                    .put("note", field.note),
            )
        }
        return array.toString()
    }

    fun decode(raw: String?): List<DecisionField> {
        // Null, empty or whitespace-only input yields an empty list without parsing.
        if (raw.isNullOrBlank()) return emptyList()
        // Any failure, including a top-level value that is not an array, discards every entry and
        // returns an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements are skipped, and missing keys read as empty strings.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        DecisionField(
                            id = item.optString("id"),
                            label = item.optString("label"),
                            autoValue = item.optString("autoValue"),
                            currentValue = item.optString("currentValue"),
                            status = FieldOriginStatus.fromWire(item.optString("status")),
                            note = item.optString("note"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }
}
