/*
 * Round-trips a shop backup through the restore dialog. A store holding a company profile and an
 * owner is exported to a password-protected pack, and the dialog is shown against the users and
 * pricing of an empty second store. A wrong password must produce the error text before the right
 * one reveals a toggle and the company summary. The preparation handed to onConfirm is then
 * applied to the second store and read back from disk.
 */
package com.selnotra.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ShopPack
import com.selnotra.app.data.ShopPackRestore
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CompanyProfile
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class BackupRestoreDialogTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun dialogChecksTheBackupAndHandsItOnForRestore() = runComposeUiTest {
        val source = OfflineStore(File(dir, "alt"))
        source.saveCompany(CompanyProfile(name = "Blech AG"))
        source.saveUsers(listOf(AppUser("u1", "chef", "hash", "salt", AppUserRole.OWNER)))
        // The password given to the export is the one typed into the dialog later; the earlier
        // wrong input must be refused before this one is accepted.
        val backup = ShopPack.export(source, "Werkstatt-2024", File(dir, ShopPack.FILE_NAME))
        val target = OfflineStore(File(dir, "neu"))
        // Set only inside onConfirm; the !! below fails the test if pressing the load button never
        // handed a preparation over.
        var restored: ShopPackRestore.Prepared? = null
        setContent {
            BackupRestoreDialog(backup, target.loadUsers(), target.loadPricing(), onDismiss = {}, onConfirm = { restored = it })
        }
        val field = onNodeWithText("Sicherungspasswort")
        field.performTextInput("falsch-falsch")
        onNodeWithText("Prüfen").performClick()
        // Polls for up to ten seconds instead of asserting at once, so a check that completes
        // after the click still passes; the error is matched as a substring.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Passwort falsch", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        field.performTextReplacement("Werkstatt-2024")
        onNodeWithText("Prüfen").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Firma: Blech AG", substring = true).assertExists()
        // onNode requires exactly one toggleable node, so a second toggle in the dialog would make
        // this click fail.
        onNode(isToggleable()).performClick()
        onNode(hasText("Sicherung laden") and hasClickAction()).performClick()
        ShopPackRestore.apply(target, restored!!)
        // A fresh store on the same folder proves the restore reached disk and not only the target
        // object in memory.
        assertEquals("Blech AG", OfflineStore(File(dir, "neu")).loadCompany().name)
    }
}
