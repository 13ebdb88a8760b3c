/*
 * Describes one step by its start and finish day and the ids listed in after.
 */
package com.selnotra.app.domain

data class AddOnStep(
    val id: String,
    val startDay: Int,
    val finishDay: Int,
    val after: List<String> = emptyList(),
)
