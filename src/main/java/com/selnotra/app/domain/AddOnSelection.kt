/*
 * Holds one selected add-on service with its option values, free-text entries, staff hours and
 * details of an attached drawing file.
 */
package com.selnotra.app.domain

data class AddOnSelection(
    val serviceId: String,
    val options: Map<String, String> = emptyMap(),
    val amount: String = "",
    val note: String = "",
    val drawingName: String = "",
    val drawingPath: String = "",
    val drawingSha256: String = "",
    val drawingSizeBytes: Long = 0,
    val staffHours: String = "",
)
