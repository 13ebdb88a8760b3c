package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.LF

// Veröffentlicht den lokalen Katalog. Steht auf dem Server inzwischen eine
// VERSION, die NICHT der zuletzt von DIESEM PC veröffentlichten (lastPublished)
// entspricht, schlägt der Aufruf FEHL statt zu überschreiben. Die Fehlermeldung
// nennt die unbekannte Version; erst ein ZWEITER Versuch für dieselbe Version
// schreibt.
internal suspend fun publishAddOnCatalogOrFail(
    api: QaShopApi,
    session: QaShopApi.Session,
    lastPublished: OfflineStore.AddOnPublished?,
    local: AddOnCatalog,
    offlineStore: OfflineStore,
    addOnOverwriteVersionState: MutableState<Int>,
): Pair<Int, String> {
    val current = api.getAddOnCatalog(session)
    // Passes when nothing was published yet, the server still holds that version, or this server
    // version was already flagged by an earlier failed call.
    if (lastPublished != null && current.version != lastPublished.version &&
        addOnOverwriteVersionState.value != current.version
    ) {
        // Einmalige Bestätigungseinladung — ein zweiter Klick JETZT schreibt.
        addOnOverwriteVersionState.value = current.version
        // The state is set before throwing, so a repeat for the same version passes, while a
        // different server version asks again.
        throw IllegalStateException(
            LF(
                "Auf dem Server steht inzwischen Version {0}, die nicht von diesem PC ver" +
                    "öffentlicht wurde (z. B. von einem anderen Technik-PC). Ein weiterer Klick" +
                    " auf „Auf Server veröffentlichen“ ersetzt sie durch die Preisregeln dieses PCs.",
                current.version.toString(),
            ).toString(),
        )
    }
    // Als Zusammenfassung geht der letzte Eintrag des Änderungsprotokolls mit.
    val summary = offlineStore.loadAddOnChanges().lastOrNull()?.summary.orEmpty()
    // Hands on the server version just read, not lastPublished.version.
    return api.publishAddOnCatalog(session, local, current.version, summary)
}
