/*
 * Reads parts lists as text. decode turns raw bytes into a string, and parse finds columns by
 * their header names and keeps only rows that have a part name and a numeric quantity. BomApply
 * copies a list line into a draft and returns notes on what it filled or where the file and the
 * list disagree.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BomImportTest {
    @Test
    fun partsListIsReadByItsHeader() {
        val csv = "\uFEFFPos;Bauteil;Menge;Werkstoff;Dicke;Abwicklungslänge;Breite;Fertigungsart\n" +
            "10;Winkel-01;4;1.4301;1.5;1.234,5;80;Laser\n" +
            "20;;3;S235;2;100;50;\n" +
            "30;Blech-02;x;S235;2;100;50;\n"
        val lines = BomImport.parse(BomImport.decode(csv.toByteArray()))
        // Only the first of three rows survives: the second has no part name and the third has a
        // quantity that is no number.
        assertEquals(1, lines.size)
        val line = lines.single()
        assertEquals("Winkel-01", line.part)
        assertEquals(4, line.quantity)
        assertEquals("10", line.position)
        // Thickness stays text with a decimal comma. The flat length "1.234,5" reads as 1234.5,
        // with the point as thousands separator.
        assertEquals("1,5", line.thicknessMm)
        assertEquals(1234.5, line.flatLengthMm, 1e-9)
        assertEquals(80.0, line.flatWidthMm, 1e-9)
        // The stp file is chosen, not the "._" copy and not the dxf.
        assertEquals("Winkel-01.stp", BomImport.fileFor(line, listOf("._Winkel-01.stp", "Winkel-01.dxf", "Winkel-01.stp")))
    }

    @Test
    fun commaSeparatedFilesKeepDecimalPoints() {
        // With commas as separators, a point is the decimal mark.
        val lines = BomImport.parse("Teil,Anzahl,Länge,Breite\nA-1,2,120.5,40\n")
        assertEquals(120.5, lines.single().flatLengthMm, 1e-9)
        assertEquals(40.0, lines.single().flatWidthMm, 1e-9)
        // Without part or quantity column nothing is read.
        assertTrue(BomImport.parse("Name;Stück\nA;1\n").isEmpty())
    }

    @Test
    fun listLineFillsWhatTheFileLacksAndNotesConflicts() {
        val line = BomImport.parse("Bauteil;Menge;Werkstoff;Dicke;Fertigungsart\nW-1;7;S235;3;Stanzteil\n").single()
        val (fromList, quiet) = BomApply.apply(QuoteDraft(fileName = "W-1.dxf"), line)
        assertEquals("7", fromList.quantity)
        assertEquals("3", fromList.thicknessMm)
        assertEquals(ManufacturingProcess.PUNCH.code, fromList.process)
        assertEquals(listOf("Stanzteil laut Stückliste"), quiet)
        val (kept, notes) = BomApply.apply(QuoteDraft(fileName = "W-1.stp", thicknessMm = "2"), line)
        // A thickness the file already has is kept, and the conflict is noted.
        assertEquals("2", kept.thicknessMm)
        assertTrue(notes.any { it.startsWith("Dicke laut Datei 2 mm, laut Stückliste 3 mm") })
    }
}
