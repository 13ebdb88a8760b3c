/*
 * Maps a list index to the content type of that string item.
 */
package com.selnotra.app.ui

class SettingsScreenItems23(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
