/*
 * Covers material lookup in MaterialLibrary, derivation of per-kg rates in MaterialRates, and
 * materials the shop defines itself. MaterialLibrary keeps own materials as shared state set by
 * useOwn, so the @AfterEach method passes an empty string after every test. Without that, the
 * Hardox entry from the last test would leak into other tests.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MaterialsTest {
    @AfterEach
    fun forgetOwn() = MaterialLibrary.useOwn("")

    @Test
    fun materialsResolveByNameAliasAndText() {
        // Lookup ignores case and spaces: "s 355 j2" resolves to S355J2.
        val s355 = MaterialLibrary.resolve("s 355 j2")
        assertEquals("S355J2", s355.name)
        assertEquals(7.85, s355.densityKgDm3)
        assertEquals(0.33, s355.defaultKFactor)
        // A name or alias is found inside longer text. The X6CrNiMoTi17-12-2 alias maps to the
        // 1.4571 entry.
        assertEquals("1.4571", MaterialLibrary.resolve("Werkstoff: X6CrNiMoTi17-12-2 nach EN 10088").name)
        assertEquals("Al 5754 H22", MaterialLibrary.resolve("EN AW-5754").name)
        // The longer, more specific entry wins over plain 1.4301, and trailing text such as "K240"
        // doesn't prevent the match.
        assertEquals("1.4301 geschliffen", MaterialLibrary.resolve("1.4301 geschliffen K240").name)
        assertEquals("Inox geschliffen", MaterialLibrary.resolve("1.4301 geschliffen").group)
        // Unknown text and STEP header noise fall back and count as not recognised.
        assertEquals("", MaterialLibrary.knownName("Open CASCADE STEP translator"))
        assertNull(MaterialLibrary.resolveOrNull("Holz"))
        // The fallback for unknown text carries radius factor 1.0 and K factor 0.33, while
        // resolveOrNull returns null for the same text.
        assertEquals(1.0, MaterialLibrary.resolve("Holz").minimumRadiusFactor)
        assertEquals(0.33, MaterialLibrary.resolve("Holz").defaultKFactor)
    }

    @Test
    fun ratesComeFromThicknessPriceBasePriceOrSuggestion() {
        val rules = PricingRules()
        // No stored price: the suggestion for the material (S355 1,05 €/kg).
        assertEquals(105.0, MaterialRates.centsPerKg(rules, "S355J2", "2"))
        // Inputs use decimal commas. 1,30 €/kg for 2,0 mm becomes 130 cents and is found again
        // when asked for "2".
        val priced = MaterialRates.update(rules, "S355J2", thickness = "2,0", thicknessEuro = "1,30")
        assertEquals(130.0, MaterialRates.centsPerKg(priced, "S355J2", "2"))
        // Another thickness takes the seeded scale of the suggestion (thin sheet +14 %).
        assertEquals(119.0, MaterialRates.centsPerKg(priced, "S355J2", "1,0"))
        // Warmband without its own suggestion gets the group price.
        assertEquals("0,95", MaterialRates.defaultEuroPerKg("S235JR"))
        // An unknown material gives 0 cents rather than an exception.
        assertEquals(0.0, MaterialRates.centsPerKg(rules, "Unobtainium", "2"))
    }

    @Test
    fun ownMaterialsJoinTheLibraryWithoutAGuessedPrice() {
        assertTrue("Warmband" in OwnMaterials.groups())
        // "st37" counts as already in the catalogue, so problem returns that message text.
        assertEquals("Diesen Werkstoff gibt es schon im Katalog.",
            OwnMaterials.problem("st37", "Warmband", "7,85", "360", "", emptyList()))
        // dump turns the list into the string that both useOwn and PricingRules.ownMaterialsJson
        // accept.
        val stored = OwnMaterials.dump(listOf(OwnMaterials.OwnMaterial("Hardox 450", "Warmband", 7.85, 1400.0, 3.0)))
        MaterialLibrary.useOwn(stored)
        val own = MaterialLibrary.resolve("Hardox 450")
        assertEquals(ValueBasis.OWN, own.strengthBasis)
        assertEquals(1400.0, own.tensileStrengthMpa)
        val rules = PricingRules(ownMaterialsJson = stored)
        // An own material gets no suggested price: 0 cents, with ownPriceMissing flagging the gap
        // instead.
        assertEquals(0.0, MaterialRates.centsPerKg(rules, "Hardox 450", "6"))
        assertTrue(MaterialRates.ownPriceMissing(rules, "Hardox 450", "6"))
    }
}
