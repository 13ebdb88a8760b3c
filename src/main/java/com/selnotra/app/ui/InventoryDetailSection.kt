/*
 * File-private pairing of a section title with its value text.
 */
package com.selnotra.app.ui

private data class InventoryDetailSection(
    val title: String,
    val value: String
)
