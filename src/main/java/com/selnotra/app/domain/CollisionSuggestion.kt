/*
 * Pairs suggestion text with the proposed machine and tool; asLaser defaults false.
 */
package com.selnotra.app.domain

data class CollisionSuggestion(
    val headline: String,
    val detail: String,
    val machine: MachineProfile,
    val tool: ToolSetup,
    val asLaser: Boolean = false,
)
