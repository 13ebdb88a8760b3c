/*
 * Groups add-on options and narrows them to usable options, then to customer-visible ones.
 */
package com.selnotra.app.domain

data class AddOnOptionGroup(
    val id: String,
    val label: String,
    val required: Boolean = true,
    val options: List<AddOnOption> = emptyList(),
    val multiple: Boolean = false
) {
    val enabledOptions: List<AddOnOption>
        get() = options.filter { option -> option.enabled && !option.archived }
    /**
     * Filters enabledOptions, so disabled or archived options never reach customers.
     */
    val customerOptions: List<AddOnOption>
        get() = enabledOptions.filter { option -> option.customerVisible }
}
