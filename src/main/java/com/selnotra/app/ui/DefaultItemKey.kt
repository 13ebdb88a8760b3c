/*
 * Key function that returns null for any item it receives.
 */
package com.selnotra.app.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
