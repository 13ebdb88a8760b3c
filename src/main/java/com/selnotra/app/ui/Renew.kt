/*
 * Asks the given LicenseUi to renew now; it can only be called from a coroutine.
 */
package com.selnotra.app.ui

private suspend fun renew(ui: LicenseUi) {
    ui.renewNow()
}
