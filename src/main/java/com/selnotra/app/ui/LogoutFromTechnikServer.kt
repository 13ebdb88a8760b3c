package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

// Meldet die Sitzung am Technik-Server ab; ein Fehler wird als Ergebnis
// zurückgegeben statt geworfen.
internal suspend fun logoutFromTechnikServer(
    api: QaShopApi,
    remote: QaShopApi.Session,
): Result<Unit> = runCatching { api.logout(remote) }
