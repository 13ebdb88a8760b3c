package com.selnotra.app.data

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.stream.Collectors

/**
 * Retention for import copies under the app cache. Copies that a referenced
 * path still points at stay.
 */
object ImportCache {
    /** 30 days. */
    const val DEFAULT_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    data class Result(val removed: List<String>, val kept: Int)

    /**
     * Drop direct children of [root] that no [referencedPaths] entry still points
     * at and whose newest file in the subtree is older than [maxAgeMs]. A direct
     * child that is a symbolic link is always kept and never followed.
     */
    fun prune(
        root: File,
        referencedPaths: Collection<String>,
        nowMs: Long = System.currentTimeMillis(),
        maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
    ): Result {
        if (!root.isDirectory) return Result(emptyList(), 0)
        val rootCanonical = runCatching { root.canonicalFile }.getOrNull()
            ?: return Result(emptyList(), 0)
        /**
         * References are canonicalised so they compare with canonical child paths; blank or
         * unresolvable ones are dropped.
         */
        val referenced = referencedPaths
            .filter { it.isNotBlank() }
            .mapNotNull { runCatching { File(it).canonicalFile.path }.getOrNull() }
            .toSet()
        val removed = mutableListOf<String>()
        var kept = 0
        root.listFiles().orEmpty().forEach { child ->
            // A link is kept and never followed: walking it could reach or
            // delete outside the cache.
            if (Files.isSymbolicLink(child.toPath())) {
                kept++
                return@forEach
            }
            val canonical = runCatching { child.canonicalFile }.getOrNull()
            // Anything not resolving directly under the canonical root is kept untouched, so
            // deletion stays inside the cache.
            if (canonical == null || canonical.parentFile != rootCanonical) {
                kept++
                return@forEach
            }
            // The trailing separator stops "/c/a" from claiming "/c/ab/x" by plain prefix match.
            val prefix = canonical.path + File.separator
            val inUse = referenced.any { it == canonical.path || it.startsWith(prefix) }
            // Any entry touched within maxAgeMs keeps the whole child; with the default, one file
            // edited 29 days ago is enough.
            if (inUse || newestModified(canonical) > nowMs - maxAgeMs) {
                kept++
            } else if (deleteTree(canonical)) {
                removed += canonical.path
            } else {
                kept++
            }
        }
        return Result(removed, kept)
    }

    private fun entries(file: File): List<Path> =
        Files.walk(file.toPath()).use { it.collect(Collectors.toList()) }

    /**
     * Modification time of the newest entry beneath [file], reading link times
     * without following them. Unreadable metadata keeps the file.
     */
    private fun newestModified(file: File): Long =
        runCatching {
            // The walk includes the start entry itself, so maxOf never sees an empty list.
            entries(file).maxOf { Files.getLastModifiedTime(it, LinkOption.NOFOLLOW_LINKS).toMillis() }
        }.getOrDefault(Long.MAX_VALUE)

    /** Best-effort recursive delete that removes links themselves, deepest entries first. */
    private fun deleteTree(file: File): Boolean =
        runCatching {
            // Deepest paths first, so each directory is already empty when its own delete runs.
            entries(file).sortedByDescending { it.nameCount }.forEach { Files.deleteIfExists(it) }
            !file.exists()
        }.getOrDefault(false)
}
