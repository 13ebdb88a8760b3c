/*
 * Checks that ImportCache.prune deletes cache folders older than the default maximum age unless a
 * referenced file lies in them, and that it never follows a symbolic link out of the cache root.
 */
package com.selnotra.app.data

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImportCacheTest {
    @TempDir
    lateinit var root: File

    /**
     * Makes a folder holding part.dxf and sets both the file's and the folder's modification time
     * to the given value.
     */
    private fun copy(name: String, modified: Long): File =
        File(root, name).apply { mkdirs() }.let { dir ->
            File(dir, "part.dxf").apply { writeText("0\nEOF\n"); setLastModified(modified) }
            dir.setLastModified(modified)
            dir
        }

    @Test
    fun pruneKeepsReferencedAndRecentCopiesOnly() {
        val now = 100L * 24 * 60 * 60 * 1000
        val old = now - ImportCache.DEFAULT_MAX_AGE_MS - 1000
        val stale = copy("stale", old)
        val referenced = copy("in-order", old)
        val recent = copy("recent", now - 1000)
        // in-order is as old as stale but survives because its part.dxf is in the reference list;
        // the empty entry protects nothing, since stale is still removed.
        val result = ImportCache.prune(root, listOf(File(referenced, "part.dxf").path, ""), nowMs = now)
        assertEquals(listOf(stale.canonicalPath), result.removed)
        assertEquals(2, result.kept)
        assertFalse(stale.exists())
        assertTrue(referenced.exists() && recent.exists())
    }

    @Test
    fun pruneNeverFollowsALinkOutOfTheCache(@TempDir outside: File) {
        val target = File(outside, "keep.step").apply { writeText("ISO-10303-21;"); setLastModified(0L) }
        Files.createSymbolicLink(File(root, "link").toPath(), outside.toPath())
        // At ten times the maximum age, the outside file is far past the limit, so only refusing
        // to follow the link keeps it.
        val result = ImportCache.prune(root, emptyList(), nowMs = ImportCache.DEFAULT_MAX_AGE_MS * 10)
        assertTrue(result.removed.isEmpty())
        assertTrue(target.exists())
    }
}
