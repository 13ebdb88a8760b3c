/*
 * Checks that DesktopDeviceBinding keeps its device key in the given directory across instances
 * until it is deleted. It also checks that separate instances share one boot clock and one boot
 * id.
 */
package com.selnotra.app.license

import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopDeviceBindingTest {
    @TempDir
    lateinit var root: File

    @Test
    fun deviceKeyOutlivesARestartUntilDeleted() {
        val key = DesktopDeviceBinding(root).keys.create()
        val again = DesktopDeviceBinding(root).keys.load()!!
        // A second instance on the same directory loads the same public key, and its signature
        // verifies against the first key.
        assertArrayEquals(key.publicSpki, again.publicSpki)
        val proof = again.sign("x".toByteArray())
        assertTrue(LeaseFormat.verifySignature(key.publicSpki, "x".toByteArray(), proof))
        DesktopDeviceBinding(root).keys.delete()
        assertNull(DesktopDeviceBinding(root).keys.load())
    }

    @Test
    fun clockCountsSinceBootTheSameForEveryInstance() {
        val a = DesktopDeviceBinding(root)
        val b = DesktopDeviceBinding(root)
        val t = a.monotonicMs()
        // Both instances count from the same start, so the later reading is at most 5 seconds past
        // the first.
        assertTrue(b.monotonicMs() - t in 0..5_000)
        assertTrue(t > 0)
        assertEquals(a.bootId(), b.bootId())
        // The boot id may hold at most 64 characters counted as code points.
        assertTrue(a.bootId().codePointCount(0, a.bootId().length) <= 64)
    }
}
