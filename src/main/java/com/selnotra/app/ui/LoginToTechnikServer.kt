package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

// Meldet sich mit Benutzer und Passwort am Technik-Server an.
internal suspend fun loginToTechnikServer(api: QaShopApi, user: String, pass: String) =
    api.login(user, pass)
