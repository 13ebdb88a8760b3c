/*
 * Ends a server session and discards any exception from the logout call.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal suspend fun logoutFromServerSecond(api: QaShopApi, session: QaShopApi.Session) {
    runCatching { api.logout(session) }
}
