/*
 * Key function that ignores its argument and always returns null.
 */
package com.selnotra.app.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
