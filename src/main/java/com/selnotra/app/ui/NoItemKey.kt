/*
 * Key function that returns null for every item and so supplies no key.
 */
package com.selnotra.app.ui

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
