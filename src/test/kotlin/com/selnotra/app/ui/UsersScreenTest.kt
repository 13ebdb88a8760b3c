/*
 * Covers user administration: owner navigation to users and add-ons, the life cycle of a local
 * account in UsersScreen, server accounts in CentralUsersSection against a running
 * ShopServerProcess, and the licence account screen against a stub licence server started with
 * python3. Local user lists are kept in mutableStateOf and updated through the screen's callback,
 * or read back from OfflineStore and the shop API. AppAuth.login returns null on every refused
 * login here, and lastLoginRefusal tells a licence refusal apart from a wrong or locked account,
 * for which it stays null.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.license.LicenseClient
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class UsersScreenTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun technikOpensUsersAndAddOnsFromTheNavigation() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveNextLayer(NextLayerConfig(serverUrl = "http://127.0.0.1:1"))
        // withPassword returns a Result; getOrThrow fails the test if the password is refused.
        store.saveUsers(listOf(AppAuth.withPassword(AppUser("U1", "anna", "", "", AppUserRole.EMPLOYEE), "altpasswort").getOrThrow()))
        setContent {
            SelnoTraApp(
                store, null, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, { _, _, _ -> null }, { _, _, _ -> },
                { _, _, _, _ -> null }, { _, _, _, _ -> }, { _, _, _, _ -> null }, { _, _, _ -> }, { _, _ -> }, null, {},
                emptyList(), {}, {}, false, {},
            )
        }
        onNodeWithText("Technik").performClick()
        // A new PIN is set at the first owner sign-in.
        onNode(hasSetTextAction() and hasText("Neue PIN festlegen")).performTextInput("4711")
        // Two nodes carry the sign-in text, and the one at index 1 is clicked.
        onAllNodesWithText("Anmelden")[1].performClick()
        onNodeWithText("Benutzer").performClick()
        onNodeWithText("Sperren").performClick()
        // The switch-off is kept in the store, with the password hash untouched.
        assertFalse(store.loadUsers().single().active)
        assertTrue(AppAuth.verify(store.loadUsers().single(), "altpasswort"))

        onNodeWithText("Zusatzleistungen").performClick()
        // Switches the first add-on service, then leaving the page asks whether to discard.
        onAllNodes(isToggleable())[0].performClick()
        onNodeWithText("Übersicht").performClick()
        onNodeWithText("Verwerfen").performClick()
        onNodeWithText("Verwerfen").assertDoesNotExist()
        onNodeWithText("Auf Server veröffentlichen").assertDoesNotExist()
        // After discarding, neither the prompt nor the publish button is shown, and the stored
        // first service is disabled.
        assertFalse(store.loadAddOnCatalog().services[0].enabled)
    }


    @Test
    fun localUserIsEditedResetSwitchedOffAndDeleted() = runComposeUiTest {
        val anna = AppAuth.withPassword(AppUser("U1", "anna", "", "", AppUserRole.EMPLOYEE, displayName = "Anna"), "altpasswort")
            .getOrThrow()
        var users by mutableStateOf(listOf(anna))
        setContent {
            // Every change the screen makes comes back through the callback and replaces users, so
            // the asserts read the latest list.
            UsersScreen(users, { users = it }, null, QaShopApi("http://127.0.0.1:1"), null, null, { emptyList() }, { _, _ -> }, {})
        }
        // Behind the licence gate no new account fits the plan.
        onNode(hasSetTextAction() and hasText("Benutzername")).performTextInput("ben")
        onNode(hasSetTextAction() and hasText("Firma oder Name")).performTextInput("Ben")
        onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim1")
        onNodeWithText("Benutzer anlegen").performClick()
        onNodeWithText("Keine gültige Freigabe", substring = true).assertExists()
        // The refused account is not added, so the list still holds one user.
        assertEquals(1, users.size)

        onNodeWithText("Bearbeiten").performClick()
        onNode(hasSetTextAction() and hasText("Anna")).performTextReplacement("Anna Berg")
        onNodeWithText("Speichern").performClick()
        assertEquals("Anna Berg", users.single().displayName)
        // Editing the display name leaves the password hash unchanged.
        assertEquals(anna.passwordHash, users.single().passwordHash)

        onNodeWithText("Passwort zurücksetzen").performClick()
        onNode(hasSetTextAction() and hasText("Neues Passwort")).performTextInput("kurz")
        onNodeWithText("Passwort setzen").performClick()
        // The four-letter password is refused with the six-character rule, and the longer one then
        // goes through.
        onNodeWithText("Das Passwort braucht mindestens sechs Zeichen.").assertExists()
        onNode(hasSetTextAction() and hasText("Neues Passwort")).performTextReplacement("neuespasswort")
        onNodeWithText("Passwort setzen").performClick()
        // The new password is taken; only the missing licence refuses the login. The old one fails before that.
        assertNull(AppAuth.login(users, "anna", "altpasswort", AppUserRole.EMPLOYEE))
        // A wrong password records no refusal reason, which tells it apart from the licence
        // refusal below.
        assertNull(AppAuth.lastLoginRefusal)
        assertNull(AppAuth.login(users, "anna", "neuespasswort", AppUserRole.EMPLOYEE))
        assertEquals("Keine gültige Freigabe für dieses Gerät.", AppAuth.lastLoginRefusal)

        val hash = users.single().passwordHash
        onNodeWithText("Sperren").performClick()
        assertFalse(users.single().active)
        // Locking changes only the active flag and keeps the hash.
        assertEquals(hash, users.single().passwordHash)
        onNodeWithText("GESPERRT").assertExists()
        assertNull(AppAuth.login(users, "anna", "neuespasswort", AppUserRole.EMPLOYEE))
        // A locked account is refused before the licence check, so no reason is recorded.
        assertNull(AppAuth.lastLoginRefusal)

        onNodeWithText("Löschen").performClick()
        // Deletion needs a second, final confirmation.
        onNodeWithText("Endgültig löschen").performClick()
        assertTrue(users.isEmpty())
    }

    @Test
    fun serverAccountIsInvitedEditedResetAndSwitchedOff() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val api = server.api
            val owner = api.login("chef", "geheim123")
            var local by mutableStateOf(emptyList<AppUser>())
            setContent { CentralUsersSection(api, owner, local, { local = it }) }
            // The account list is loaded asynchronously; the delete button of the existing office
            // account shows it has arrived.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("buero löschen")).fetchSemanticsNodes().isNotEmpty() }

            onNode(hasSetTextAction() and hasText("E-Mail für Einladung")).performTextInput("neu@example.com")
            onNodeWithText("Einladen").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Einladung verschickt.")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(server.mailTo("neu@example.com").contains("Einladungslink: "))

            // hasAnySibling ties the button to the office account's row, since every row has its
            // own edit button.
            onNode(hasText("Bearbeiten") and hasAnySibling(hasText("buero löschen"))).performClick()
            onNode(hasSetTextAction() and hasText("Anzeigename")).performTextReplacement("Büro Nord")
            onNodeWithText("Speichern").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Änderungen vom Server bestätigt.")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("Büro Nord", api.listManagedUsers(owner).single { it.username == "buero" }.displayName)

            onNode(hasText("Passwort zurücksetzen") and hasAnySibling(hasText("buero löschen"))).performClick()
            onNodeWithText("Link senden").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Reset-Anfrage", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The reset mail to the account holds a link with a token.
            assertTrue(server.mailTo("buero@example.com").contains("passwort?token="))

            onNode(hasText("Bearbeiten") and hasAnySibling(hasText("buero löschen"))).performClick()
            onNodeWithText("Konto sperren").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("GESPERRT")).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(api.listManagedUsers(owner).single { it.username == "buero" }.active)
        }
    }

    @Test
    fun licenceSeatsShowTheLicenceServersRefusal() = runComposeUiTest {
        val stand = ProcessBuilder("python3", "stubs/license_server.py", "0").redirectErrorStream(true).start()
        try {
            val url = stand.inputStream.bufferedReader().readLine()
            setContent { LicenseAccountsScreen(LicenseClient(url), { emptyList() }, { _, _ -> }, {}) }
            onNode(hasSetTextAction() and hasText("E-Mail")).performTextInput("chef@example.com")
            onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("geheim123456")
            onNodeWithText("Anmelden").performClick()
            waitUntil(timeoutMillis = 5_000) {
                onAllNodes(hasText("Der Lizenzserver hat die Anfrage abgelehnt.")).fetchSemanticsNodes().isNotEmpty()
            }
            // Still signed out: no seats, no invite form.
            onNodeWithText("Anmelden").assertExists()
            // After the refusal the screen stays signed out, with no seats and no invite form.
            assertTrue(onAllNodes(hasText("Einladung verschicken")).fetchSemanticsNodes().isEmpty())
        } finally {
            // The stub process is stopped in finally, so it ends even when an assert fails.
            stand.destroy()
        }
    }
}
