package com.selnotra.app.ui

/** items の既定 contentType(常に null) */
public object EquipmentWizardNullItemsA : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
