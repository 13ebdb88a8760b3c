/*
 * Checks the manufacturer tool catalog read from CSV and the machine catalog. Catalog entries are
 * found by name and feed the shop tool list. Brakes take the published envelope and force where
 * known and typical values otherwise. withQuantity scales a segment's available length, and
 * parseTools drops rows that lack a source or a usable size.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogsTest {
    @Test
    fun catalogCsvFilesFeedTheToolsAndBrakes() {
        val punch = ManufacturerCatalog.entry("LVD30 · Stempel R5")!!
        assertEquals("PUNCH", punch.type)
        assertEquals(5.0, punch.tool.punchRadiusMm)
        // A catalog tool carries the catalog origin until a quantity is set.
        assertEquals(ManufacturerCatalog.ORIGIN, punch.tool.equipmentOrigin)
        val die = ManufacturerCatalog.entry("LVD30 · Matrize V16 78°")!!
        assertEquals(16.0, die.tool.dieOpeningMm)
        assertEquals(78.0, die.angleDeg)
        assertTrue(toolCatalog.any { it.name == punch.tool.name })
        // The seed brake of the shop catalog takes the published envelope and force.
        val seed = machineCatalog.single { it.maker == "LVD" && it.model == "Easy-Form 640/61" }
        assertEquals(653, seed.forceTons)
        assertEquals(570.0, seed.daylightMm)
        assertEquals(400.0, seed.throatDepthMm)
        // Brakes without published envelope get the typical one.
        val plain = machineCatalog.first { it.model == "TruBend 5130" }
        assertEquals(420.0, plain.daylightMm)
    }

    @Test
    fun catalogSegmentsScaleWithTheirQuantity() {
        val punch = ManufacturerCatalog.entry("LVD30 · Stempel R5")!!.tool
        val three = ManufacturerCatalog.withQuantity(punch, 3)
        // Three segments give 1,530 mm, 510 mm each, and the origin turns to shop-configured.
        assertEquals(1530, three.availableLengthMm)
        assertEquals("SHOP_CONFIGURED", three.equipmentOrigin)
        // Setting the same quantity again still gives 1,530 mm rather than three times that. So
        // the length is not multiplied from the current total.
        assertEquals(1530, ManufacturerCatalog.withQuantity(three, 3).availableLengthMm)
        val cleared = ManufacturerCatalog.withQuantity(three, 0)
        assertEquals(0, cleared.quantity)
        // Quantity zero keeps the last available length.
        assertEquals(1530, cleared.availableLengthMm)
    }

    @Test
    fun parseSkipsRowsWithoutSourceOrSize() {
        val csv = """
            # comment
            name;type;system;source_url;length;radius;v;load;maker;article;height;angle;source_page
            A;PUNCH;X;https://example.org;835;1;;;M;1;;;
            B;PUNCH;X;;835;1;;;M;1;;;
            C;DIE;X;https://example.org;835;;0;;M;1;;;
            D;DIE;X;https://example.org;0,5;;12;;M;1;;;
        """.trimIndent()
        val tools = ManufacturerCatalog.parseTools(csv)
        // B has no source, C has a die opening of 0 and D the length 0,5, so only A is read. A is
        // not marked as validated.
        assertEquals(listOf("A"), tools.map { it.tool.name })
        assertTrue(!tools.single().tool.validated)
    }
}
