/*
 * Pairs a UserMode with the label text shown for it.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.UserMode

data class DesktopWorkspaceOption(
    val mode: UserMode,
    val label: String
)
