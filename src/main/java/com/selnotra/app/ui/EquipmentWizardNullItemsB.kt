package com.selnotra.app.ui

/** items の既定 contentType(常に null) */
public object EquipmentWizardNullItemsB : (Any?) -> Nothing? {
    /**
     * Same as A: every item yields a null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
