/*
 * Logs in to the server with the given credentials and returns the session wrapped in a Result.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

/**
 * Any exception thrown by login becomes a failure Result instead of reaching the caller.
 */
internal fun attemptLogin(
    qaServer: QaShopApi,
    username: String,
    password: String,
    portalCode: String
): Result<QaShopApi.Session> = runCatching {
    // A blank or whitespace-only portal code is sent as null; for example, "  " becomes null.
    qaServer.login(
        username = username,
        password = password,
        portalCode = portalCode.ifBlank { null }
    )
}
