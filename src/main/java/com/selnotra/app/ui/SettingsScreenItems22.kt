/*
 * Maps a list index to the key of that string item.
 */
package com.selnotra.app.ui

class SettingsScreenItems22(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
