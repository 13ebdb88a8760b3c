/*
 * Content-type function that returns null for every item it gets.
 */
package com.selnotra.app.ui

object SettingsListNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
