package com.selnotra.app.data

import org.json.JSONObject
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sicherung versiegeln: verschlüsselt eine Paket-JSON mit einem Passwort.
 *
 * Bauform: PBKDF2-HMAC-SHA256 leitet aus dem Passwort einen AES-256-Schlüssel ab, die
 * Paket-JSON wird mit AES-256-GCM verschlüsselt (Vertraulichkeit UND Unverfälschtheit —
 * GCM meldet jede Änderung). Der Sicherungskopf (Kind/Version/Verfahren/Iterationen/
 * Salt/Nonce) wird MITGEBUNDEN (GCM-AAD): wer die Iterationen herunterdreht, lässt die
 * Prüfung platzen. Ein platzender Tag heißt nur „Passwort falsch oder Datei verändert".
 */
object ShopPackSeal {
    const val KIND = "selnotra.shop-pack.sealed"
    const val VERSION = 1
    private const val CIPHER = "AES-256-GCM"
    private const val KDF = "PBKDF2-HMAC-SHA256"
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    /** Mindestlänge des Sicherungspassworts. */
    const val MIN_PASSWORD_LENGTH = 8
    /** PBKDF2-Runden beim Versiegeln; beim Öffnen wird ein Bereich akzeptiert. */
    const val ITERATIONS = 210_000
    const val MIN_ITERATIONS = 100_000
    const val MAX_ITERATIONS = 2_000_000
    /** Obergrenze für die Dateigröße einer Sicherung. */
    const val MAX_FILE_BYTES = 64L * 1024 * 1024

    const val SHORT_PASSWORD = "Das Sicherungspasswort braucht mindestens 8 Zeichen."
    const val WRONG_PASSWORD_OR_ALTERED =
        "Sicherung nicht freigegeben: Passwort falsch oder Datei verändert. Es wurde nichts übernommen."

    /** Versiegelt die Paket-JSON mit dem Passwort und liefert das versiegelte Dokument. Wirft bei zu kurzem Passwort. */
    fun seal(packJson: String, password: String, random: SecureRandom = SecureRandom()): String {
        require(password.length >= MIN_PASSWORD_LENGTH) { SHORT_PASSWORD }
        val salt = ByteArray(SALT_BYTES).also { random.nextBytes(it) }
        // Salt and nonce are fresh on every seal, so the same password never reuses a key/nonce
        // pair.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS, nonce)
        // The AAD must be given before doFinal. open builds the same header from the document's
        // fields, so changing any of them breaks the tag.
        cipher.updateAAD(header(ITERATIONS, salt, nonce))
        val ciphertext = cipher.doFinal(packJson.toByteArray(Charsets.UTF_8))

        val doc = JSONObject()
        doc.put("kind", KIND)
        doc.put("version", VERSION)
        doc.put("cipher", CIPHER)
        doc.put("kdf", KDF)
        doc.put("iterations", ITERATIONS)
        doc.put("salt", encodeBase64(salt))
        doc.put("nonce", encodeBase64(nonce))
        doc.put("data", encodeBase64(ciphertext))
        return doc.toString(2)
    }

    /**
     * Prüft und öffnet ein versiegeltes Dokument → Result mit der Paket-JSON, sonst Result
     * mit einer klaren Meldung. Falsches Passwort und verändertes Dokument sind NICHT zu
     * unterscheiden (Krypto-Tatsache) und werden zusammen benannt.
     */
    fun open(text: String, password: String): Result<String> = runCatching {
        // Text that is not JSON gets the same message as a wrong kind.
        val doc = runCatching { JSONObject(text) }.getOrNull()
            ?: throw IllegalArgumentException("Keine versiegelte SelnoTra-Sicherung.")
        require(doc.optString("kind") == KIND) { "Keine versiegelte SelnoTra-Sicherung." }
        require(doc.optInt("version") == VERSION) { "Diese Sicherungsversion wird nicht unterstützt." }
        require(doc.optString("cipher") == CIPHER && doc.optString("kdf") == KDF) { "Unbekanntes Sicherungsverfahren." }
        val iterations = doc.optInt("iterations")
        // This bounds the PBKDF2 work a file can demand before the tag is ever checked. A missing
        // field reads as 0 and fails here.
        require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) { "Sicherungskopf ungültig." }
        val salt = decodeBase64(doc.optString("salt"))
        val nonce = decodeBase64(doc.optString("nonce"))
        val ciphertext = decodeBase64(doc.optString("data"))
        // GCM appends a 16-byte tag (TAG_BITS / 8) to the ciphertext, so data of 16 bytes or fewer
        // carries no pack bytes. Even an empty pack JSON seals to exactly 16 bytes and is rejected
        // here.
        require(salt?.size == SALT_BYTES && nonce?.size == NONCE_BYTES && ciphertext != null && ciphertext.size > 16) {
            "Sicherungskopf ungültig."
        }
        val plain = try {
            val cipher = cipher(Cipher.DECRYPT_MODE, password, salt, iterations, nonce)
            cipher.updateAAD(header(iterations, salt, nonce))
            cipher.doFinal(ciphertext)
        } catch (_: GeneralSecurityException) {
            throw IllegalArgumentException(WRONG_PASSWORD_OR_ALTERED)
        }
        String(plain, Charsets.UTF_8)
    }

    /** Kanonischer Kopf (= getrennte Header-Felder), mitgebunden per GCM-AAD → ändert eins, fliegt der Tag. */
    private fun header(iterations: Int, salt: ByteArray, nonce: ByteArray): ByteArray =
        "$KIND|$VERSION|$CIPHER|$KDF|$iterations|${encodeBase64(salt)}|${encodeBase64(nonce)}"
            .toByteArray(Charsets.UTF_8)

    private fun cipher(mode: Int, password: String, salt: ByteArray, iterations: Int, nonce: ByteArray): Cipher {
        // 256 is the key length in bits, giving AES-256.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The spec's copy of the password is cleared even when key derivation throws.
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }
    }

    private fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    private fun decodeBase64(text: String): ByteArray? = runCatching { Base64.getDecoder().decode(text) }.getOrNull()
}
