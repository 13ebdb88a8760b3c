/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.selnotra.app.ui

object NullContentType37 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
