package com.selnotra.app.ui

/** Default item key: no key for any item. */
object NullItemKey : (Any?) -> Void? {
    /**
     * Returns null for every argument, so no item gets a key.
     */
    override operator fun invoke(it: Any?): Void? {
        return null
    }
}
