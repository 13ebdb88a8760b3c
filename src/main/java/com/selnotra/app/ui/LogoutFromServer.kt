/*
 * Ends a server session, ignoring any exception the logout call throws.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal suspend fun logoutFromServer(api: QaShopApi, session: QaShopApi.Session) {
    runCatching { api.logout(session) }
}
