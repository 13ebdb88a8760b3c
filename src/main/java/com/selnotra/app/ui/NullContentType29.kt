/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.selnotra.app.ui

object NullContentType29 : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
