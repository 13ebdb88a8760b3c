/*
 * Maps a list index to the key of the ToolSetup at that position.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.ToolSetup

class SettingsScreenItems26(
    private val key: (ToolSetup) -> Any,
    private val items: List<ToolSetup>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
