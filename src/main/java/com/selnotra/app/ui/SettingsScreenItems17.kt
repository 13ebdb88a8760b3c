/*
 * Function object that ignores its argument and always returns null.
 */
package com.selnotra.app.ui

object SettingsScreenItems17 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
