/*
 * Maps a list index to the content type computed for the ToolSetup at that position.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.ToolSetup

class SettingsScreenItems19(
    private val contentType: (ToolSetup) -> Any?,
    private val items: List<ToolSetup>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
