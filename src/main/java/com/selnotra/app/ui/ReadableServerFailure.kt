package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import java.io.IOException

/**
 * A failed server call as a German sentence for [action], in the forms ServerStatusText.failure
 * translates: unreachable, session refused (401), permission missing (403), refused for a reason
 * serverRefusalMessage words (with the server's size limit [maxBytes]), refused (other 4xx), a rule
 * of the client not met, or failed.
 */
internal fun readableServerFailure(error: Throwable, action: String, maxBytes: Long = 0L): String = when {
    error is IOException -> "$action: Server nicht erreichbar. Verbindung prüfen; lokale Daten bleiben erhalten."
    error is QaShopApi.ServerRefusal && error.status == 401 ->
        "$action: Sitzung abgelehnt. Bitte erneut anmelden; lokale Daten bleiben erhalten."
    error is QaShopApi.ServerRefusal && error.status == 403 ->
        "$action: Serverberechtigung fehlt. Lokale Daten bleiben erhalten."
    error is QaShopApi.ServerRefusal && error.status in 400..499 && serverRefusalMessage(error.code, maxBytes) != null ->
        "$action nicht möglich: ${serverRefusalMessage(error.code, maxBytes)}"
    error is QaShopApi.ServerRefusal && error.status in 400..499 ->
        "$action: Server hat die Anfrage abgelehnt. Angaben und Berechtigung prüfen."
    error is IllegalArgumentException && error !is QaShopApi.ServerRefusal && !error.message.isNullOrBlank() ->
        "$action nicht möglich: ${error.message}"
    else -> "$action fehlgeschlagen. Verbindung prüfen und später erneut versuchen; lokale Daten bleiben erhalten."
}
