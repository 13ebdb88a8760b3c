package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AddOnCatalog
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AddOnsOverlayTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun editedAddOnIsPublishedAndSeenByTheCustomer() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val api = server.api
            val store = OfflineStore(File(dir, "technik"))
            val customerStore = OfflineStore(File(dir, "kunde"))
            var technik by mutableStateOf(true)
            var session by mutableStateOf<QaShopApi.Session?>(api.login("chef", "geheim123"))
            val dirty = mutableStateOf(false)
            val leave = mutableStateOf<(() -> Unit)?>(null)
            val customerCatalog = mutableStateOf<AddOnCatalog?>(null)
            val serverMessage = mutableStateOf("")
            setContent {
                AddOnsOverlay(
                    technik, if (technik) store else customerStore, api, session, "chef", dirty, leave, customerCatalog,
                    mutableStateOf(null), serverMessage, mutableStateOf(""), mutableStateOf(0),
                )
            }
            onAllNodes(isToggleable())[0].performClick()
            onNode(hasSetTextAction() and hasText("Beschreibung")).performTextInput("MIG/MAG nach Zeichnung")
            assertTrue(dirty.value)
            // Leaving with unsaved edits waits for the answer; going on editing keeps them.
            var left = false
            leave.value = { left = true }
            onNodeWithText("Weiter bearbeiten").performClick()
            assertFalse(left)

            onNodeWithText("Speichern").performClick()
            assertFalse(dirty.value)
            val saved = store.loadAddOnCatalog()
            assertEquals("MIG/MAG nach Zeichnung", saved.services[0].description)

            onNodeWithText("Auf Server veröffentlichen").performClick()
            waitUntil(timeoutMillis = 5_000) { serverMessage.value.isNotBlank() }
            val published = store.addOnPublished()!!
            assertEquals(published.version, api.getAddOnCatalog(session!!).version)

            technik = false
            session = api.login("kunde", "geheim123")
            onNodeWithText("Neu laden").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("MIG/MAG nach Zeichnung")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("MIG/MAG nach Zeichnung", customerStore.loadCustomerAddOnCatalog()!!.services[0].description)
        }
    }
}
