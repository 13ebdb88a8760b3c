/*
 * Ends a server session; a failing logout call is caught and ignored.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal suspend fun logoutFromServerThird(api: QaShopApi, session: QaShopApi.Session) {
    runCatching { api.logout(session) }
}
