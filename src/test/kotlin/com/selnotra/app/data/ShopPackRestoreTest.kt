/*
 * Exports a shop's OfflineStore as a password-sealed ShopPack and restores it into a second store
 * with ShopPackRestore. Restore goes in order: classify, then prepare for a checked summary, then
 * apply to write. The first test compares every restored part with the source and restores the
 * returned previous state with the same password. The second test checks the refusals: a wrong
 * password, an unsealed plain snapshot, and a backup that adds a customer account.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ToolSetup
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShopPackRestoreTest {
    @TempDir
    lateinit var dir: File

    private val password = "Werkstatt-2024"

    /**
     * The source store, under "alt", gets values that differ from the defaults: a company with a
     * logo, an owner linked to server ids, a machine, a tool and a changed laser hour rate.
     */
    private fun shop(): OfflineStore {
        val store = OfflineStore(File(dir, "alt"))
        // The logo lies outside the store, and the company refers to it only by path.
        val logo = File(dir, "logo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        store.saveCompany(CompanyProfile(name = "Blech AG", city = "München", vatId = "DE136695976", logoPath = logo.path))
        store.saveUsers(listOf(AppUser("u1", "chef", "hash", "salt", AppUserRole.OWNER, serverUserId = "srv-1", serverShopId = "shop-1")))
        store.saveMachines(listOf(MachineProfile("Trumpf", "TruBend 5130", 130, 3060, machineId = "m1")))
        store.saveTools(listOf(ToolSetup("OW 16", 1.0, 16.0, 100.0, 3000)))
        store.savePricing(store.loadPricing().copy(laserHourCents = "12000"))
        return store
    }

    @Test
    fun sealedBackupRestoresTheSameShopIntoAnotherProfile() {
        val source = shop()
        val backup = ShopPack.export(source, password, File(dir, ShopPack.FILE_NAME))
        assertEquals(ShopPackRestore.FileKind.SEALED, ShopPackRestore.classifyFile(backup, backup.name, ""))

        val target = OfflineStore(File(dir, "neu"))
        target.saveCompany(CompanyProfile(name = "Vorher GmbH"))
        // prepare takes the target's current users and pricing and decrypts and checks the backup.
        // Nothing is written until apply.
        val prepared = ShopPackRestore.prepare(backup, password, target.loadUsers(), target.loadPricing())
        assertEquals("Blech AG", prepared.summary.companyName)
        // apply returns the file with the target's previous state, and now = 42 ends up in the
        // copied logo's file name.
        val before = ShopPackRestore.apply(target, prepared, now = 42L)

        // A new OfflineStore on the same folder reads from disk, so these checks see what was
        // actually persisted.
        val restored = OfflineStore(File(dir, "neu"))
        assertEquals(source.loadUsers(), restored.loadUsers())
        assertEquals("srv-1", restored.loadUsers().single().serverUserId)
        assertEquals(source.loadMachines(), restored.loadMachines())
        assertEquals(source.loadTools(), restored.loadTools())
        assertEquals(source.loadPricing(), restored.loadPricing())
        val company = restored.loadCompany()
        // Everything in the company matches the source except logoPath, which now points into the
        // target folder.
        assertEquals(source.loadCompany().copy(logoPath = company.logoPath), company)
        assertEquals(File(dir, "neu/logo_42.png"), File(company.logoPath))
        // The copied logo keeps the original bytes.
        assertArrayEquals(File(dir, "logo.png").readBytes(), File(company.logoPath).readBytes())
        // The copy of the previous state is sealed with the same password, so it can be restored.
        val undo = ShopPackRestore.prepare(before, password, restored.loadUsers(), restored.loadPricing())
        assertEquals("Vorher GmbH", undo.summary.companyName)
    }

    @Test
    fun wrongPasswordUnsealedFileAndAccountsBeyondThePlanAreRefused() {
        val source = shop()
        val backup = ShopPack.export(source, password, File(dir, "a.json"))
        val wrong = assertThrows(ShopPackRestore.BackupInvalidException::class.java) {
            ShopPackRestore.prepare(backup, "falsches-Passwort", emptyList(), source.loadPricing())
        }
        // Both refusals are distinguished only by their message constants.
        assertEquals(ShopPackSeal.WRONG_PASSWORD_OR_ALTERED, wrong.message)

        // This snapshot is encoded without a seal and is refused even with the right password.
        val plain = File(dir, "b.json").apply { writeText(ShopPack.encode(ShopPack.snapshotOf(source))) }
        val unsealed = assertThrows(ShopPackRestore.BackupInvalidException::class.java) {
            ShopPackRestore.prepare(plain, password, emptyList(), source.loadPricing())
        }
        assertEquals(ShopPackRestore.LEGACY_REFUSED, unsealed.message)

        // Without a licence no customer account may come in through a backup.
        source.saveUsers(source.loadUsers() + AppUser("c1", "kunde", "h", "s", AppUserRole.CUSTOMER))
        val withCustomer = ShopPack.export(source, password, File(dir, "c.json"))
        assertThrows(ShopPackRestore.BackupInvalidException::class.java) {
            ShopPackRestore.prepare(withCustomer, password, emptyList(), source.loadPricing())
        }
    }
}
