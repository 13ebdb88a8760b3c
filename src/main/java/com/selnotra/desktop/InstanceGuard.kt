package com.selnotra.desktop

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption

object InstanceGuard {
    // Feld, damit die Referenz (und damit Channel + Lock) bis zur Freigabe lebt.
    private var lock: FileLock? = null
    private var channel: FileChannel? = null

    /**
     * Liefert true, wenn diese Instanz starten darf. false = es läuft schon
     * eine (dann darf diese nicht starten). Schlägt das Sperren selbst fehl,
     * startet die App trotzdem.
     */
    fun acquire(dataRoot: File): Boolean {
        val ch = runCatching {
            dataRoot.mkdirs()
            FileChannel.open(
                File(dataRoot, ".instanz.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE
            )
        }.getOrElse { return true } // Sperre nicht verfügbar -> lieber starten

        // Eine schon gehaltene Sperre zählt als laufende Instanz; nur ein
        // I/O-Fehler beim Sperrversuch lässt trotzdem starten.
        val l = try {
            // Returns null when another process holds the lock; this JVM holding it throws
            // OverlappingFileLockException instead.
            ch.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (_: IOException) {
            ch.close(); return true // Sperre nicht verfügbar -> lieber starten
        }
        // A refused lock still opened a channel, which is closed here.
        if (l == null) { ch.close(); return false }
        channel = ch; lock = l
        return true
    }

    /** Gibt Sperre und Kanal frei; Fehler dabei werden ignoriert. */
    fun release() {
        // Each step is guarded separately so a failed release still closes the channel; repeated
        // calls are harmless because both fields are cleared.
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null; channel = null
    }
}
