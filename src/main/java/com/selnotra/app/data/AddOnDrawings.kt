/*
 * Checks that a chosen PDF drawing is valid and stores it in a profile folder named after its
 * SHA-256 hash. store reads the bytes, rejects them through problem, then writes them through a
 * temporary file unless an identical copy already exists.
 */
package com.selnotra.app.data

import java.io.File
import java.security.MessageDigest

object AddOnDrawings {
  const val MAX_BYTES = 25 * 1024 * 1024

  data class Stored(val name: String, val path: String, val sha256: String, val sizeBytes: Long)

  /**
   * Only the first five bytes are compared with "%PDF-", but at least eight bytes are still
   * required.
   */
  fun looksLikePdf(bytes: ByteArray) = bytes.size >= 8 && String(bytes, 0, 5, Charsets.ISO_8859_1) == "%PDF-"
  fun problem(name: String, bytes: ByteArray): String? = when {
    !name.lowercase().endsWith(".pdf") -> "Bitte eine PDF-Zeichnung wählen."
    bytes.isEmpty() -> "Die Datei ist leer."
    bytes.size > MAX_BYTES -> "Die PDF-Zeichnung ist größer als 25 MB."
    !looksLikePdf(bytes) -> "Die Datei ist keine gültige PDF-Zeichnung."
    else -> null
  }

  /**
   * Example: "C:\plans/Bau:1.PDF" keeps "Bau:1", maps ':' to '_' and gives "Bau_1.pdf".
   */
  fun safeName(name: String): String {
    val base = name.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
      .map { if (it.isLetterOrDigit() || it in "._- ") it else '_' }.joinToString("").trim().take(80)
    return (base.ifBlank { "zeichnung" }) + ".pdf"
  }

  fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { "%02x".format(it) }

  /** Prüft die PDF-Zeichnung und legt sie unter dem Präfix ihres SHA-256-Werts im Profil ab; ungültige Dateien werden nicht kopiert. */
  fun store(profileRoot: File, source: File): Result<Stored> = runCatching {
    require(source.isFile) { "Die Datei ist nicht vorhanden." }
    // The size is checked before readBytes, so an oversized file is never loaded into memory.
    require(source.length() <= MAX_BYTES) { "Die PDF-Zeichnung ist größer als 25 MB." }
    val bytes = source.readBytes()
    problem(source.name, bytes)?.let { error(it) }
    val sum = sha256(bytes)
    // Identical content always lands in the same folder, named after the first 16 hex characters
    // of its hash.
    val dir = File(File(profileRoot, "addon-drawings"), sum.take(16)).apply { mkdirs() }
    val target = File(dir, safeName(source.name))
    // A target that already holds the same hash is kept, and any other existing file is replaced.
    if (!(target.isFile && sha256(target.readBytes()) == sum)) {
      val tmp = File(dir, target.name + ".part").apply { writeBytes(bytes) }
      if (target.exists()) target.delete()
      require(tmp.renameTo(target)) { "Die PDF-Zeichnung konnte nicht gespeichert werden." }
    }
    Stored(target.name, target.absolutePath, sum, bytes.size.toLong())
  }
}
