package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.UserMode
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class QuoteScreenTest {
    @TempDir
    lateinit var dir: File

    private fun importedDxf(): QuoteDraft {
        val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        val asset = ImportedAsset(file.name, file.path, "application/dxf", file.length(), CadAnalyzer.analyzeAsync(file))
        return QuotePipeline.applyImport(QuoteDraft(customerCompany = "Kunde GmbH", customerEmail = "k@example.org"), asset)
            .copy(material = "S235JR", thicknessMm = "2", quantity = "1", flangeChainMm = "30;40;30", bendDirections = "+;+", bendRadiusMm = "2", bendAngleDeg = "90")
    }

    private fun SemanticsNodeInteraction.text() =
        fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }

    @Test
    fun quantityAndDeliveryTierChangeTheOfficePriceAndItsPdfAndFlatPatternAreSaved() = runComposeUiTest {
        var draft by mutableStateOf(importedDxf())
        val store = OfflineStore(File(dir, "store"))
        val saved = mutableListOf<Pair<String, ByteArray>>()
        val texts = mutableListOf<Pair<String, String>>()
        setContent {
            QuoteScreen(draft, { draft = it }, store, UserMode.EMPLOYEE, { n, t -> texts += n to t }, { n, b -> saved += n to b },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        val single = onNodeWithTag("quote-net").text()
        assertEquals(1, onAllNodesWithText("Material:", substring = true).fetchSemanticsNodes().size)
        onNodeWithTag("Stückzahl").performTextReplacement("10")
        waitForIdle()
        assertEquals("10", draft.quantity)
        val ten = onNodeWithTag("quote-net").text()
        assertNotEquals(single, ten)
        onNodeWithText("Express", substring = true).performClick()
        waitForIdle()
        assertEquals(DeliveryTier.EXPRESS, draft.deliveryTier)
        assertNotEquals(ten, onNodeWithTag("quote-net").text())
        onNodeWithText("Angebot als PDF").performScrollTo().performClick()
        waitForIdle()
        assertEquals("SelnoTra_Kunde_GmbH.pdf", saved.single().first)
        assertEquals("%PDF", String(saved.single().second.copyOf(4)))
        onNodeWithText("Abwicklung als DXF").performScrollTo().performClick()
        waitForIdle()
        assertEquals("SelnoTra_U_Profil_abwicklung.dxf", texts.single().first)
        assertTrue(texts.single().second.contains("EOF"))
    }

    @Test
    fun theStepExportSaysWhyItCannotAndDropsThatOnceItCan() = runComposeUiTest {
        var draft by mutableStateOf(importedDxf().copy(bendAngleDeg = "", bendAnglesDeg = ""))
        val texts = mutableListOf<String>()
        setContent {
            QuoteScreen(draft, { draft = it }, OfflineStore(File(dir, "store")), UserMode.EMPLOYEE, { n, _ -> texts += n }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        onNodeWithText("Kein STEP aus diesem Teil: Faltung ist nicht kollisionsfrei – Flansche oder Winkel prüfen").assertExists()
        draft = draft.copy(bendAngleDeg = "90")
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf("SelnoTra_U_Profil_rekonstruiert.step"), texts)
        onNodeWithText("Kein STEP", substring = true).assertDoesNotExist()
    }

    @Test
    fun theCustomerSeesNoBreakdownAndPlacesTheOrder() = runComposeUiTest {
        var draft by mutableStateOf(importedDxf())
        val store = OfflineStore(File(dir, "store"))
        setContent {
            QuoteScreen(draft, { draft = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        assertEquals(0, onAllNodesWithText("Laser:", substring = true).fetchSemanticsNodes().size)
        onNodeWithText("Bestellen").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { store.loadOrders().isNotEmpty() }
        val order = store.loadOrders().single()
        assertEquals("Kunde GmbH", order.company)
        assertEquals(GoldenDxf.FILE_NAME, order.fileName)
        assertTrue(order.grossCents > 0)
    }
    @Test
    fun aSignedInCustomerSendsTheOrderWithItsCadFileToTheShopServer() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val api = server.api
            val session = api.login("kunde", "geheim123")
            var draft by mutableStateOf(importedDxf())
            val store = OfflineStore(File(dir, "store"))
            setContent {
                QuoteScreen(draft, { draft = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                    onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = api, qaSession = session)
            }
            onNodeWithText("Bestellen").performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().isNotEmpty() }
            val staff = api.login("chef", "geheim123")
            val received = api.listCustomerRequests(staff).single()
            assertEquals("Muster GmbH", received.customerCompany)
            assertEquals(1, received.quantity)
            val files = api.downloadCustomerRequestFiles(staff, received).files
            assertEquals(GoldenDxf.FILE_NAME, files.single().name)
            assertArrayEquals(File(dir, GoldenDxf.FILE_NAME).readBytes(), files.single().bytes)
            // The local order knows its server request, so the next sync does not fetch it as a second order.
            assertEquals(received.requestId, store.loadOrders().single().serverRequestId)
        }
    }
}
