/*
 * Holds a versioned list of add-on services and derives views from it: the enabled services, a
 * lookup by id, and a customer copy that filters options.
 */
package com.selnotra.app.domain

data class AddOnCatalog(
    val version: Int = 0,
    val updatedAtEpochMs: Long = 0L,
    val updatedBy: String = "",
    val fingerprint: String = "",
    val services: List<AddOnService> = AddOnCatalogs.defaultServices(),
) {
    val offered: List<AddOnService> get() = services.filter { it.enabled }

    fun service(id: String): AddOnService? = services.firstOrNull { it.id == id }

    /**
     * Only options are filtered, never services or groups, so a group can end up with no options.
     */
    fun customerView(): AddOnCatalog = copy(
        services = services.map { service ->
            service.copy(
                optionGroups = service.optionGroups.map { group ->
                    group.copy(options = group.options.filter { option ->
                        option.enabled && !option.archived && option.customerVisible
                    })
                },
            )
        },
    )
}
