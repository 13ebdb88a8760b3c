/*
 * Checks which data root AppDataPaths.resolveRoot picks from the home folder, the install
 * location, the production bundle list, the store root and the test-profile flag. Recognized
 * installs share home/.selnotra, while every other case shown here is kept apart from it.
 */
package com.selnotra.app.data

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppDataPathsTest {
    @TempDir
    lateinit var home: File

    @Test
    fun storeInstallUsesTheProductionProfileAndOtherBundlesATestProfile() {
        val storeRoot = File(home, "WindowsApps")
        val production = File(home, ".selnotra")
        val store = File(storeRoot, "Vendor.SelnoTra_3.0.1.0_x64__abcdefghjkmnp")
        assertEquals(production, AppDataPaths.resolveRoot(home, store, productionBundles = emptyList(), storeRoot = storeRoot))
        val other = File(storeRoot, "Vendor.OtherApp_3.0.1.0_x64__abcdefghjkmnp")
        // A store package with another name is not sent to production. Its root sits one level
        // under home/.selnotra-test.
        val isolated = AppDataPaths.resolveRoot(home, other, productionBundles = emptyList(), storeRoot = storeRoot)
        assertEquals(File(home, ".selnotra-test"), isolated.parentFile)
        val installed = File(home, "Apps/SelnoTra")
        assertEquals(production, AppDataPaths.resolveRoot(home, installed, productionBundles = listOf(installed), storeRoot = null))
        // The test-profile flag moves even a bundle-style install away from the production folder.
        assertNotEquals(production, AppDataPaths.resolveRoot(home, installed, testProfile = true, storeRoot = null))
    }
}
