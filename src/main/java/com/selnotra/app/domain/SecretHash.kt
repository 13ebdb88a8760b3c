package com.selnotra.app.domain

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted password/PIN hashing.
 *
 * Current scheme: PBKDF2-HMAC-SHA256, stored with the algorithm tag and round
 * count so the cost can be raised later without breaking existing data:
 *
 *     pbkdf2-sha256:<rounds>:<base64(derived-key)>
 *
 * Legacy values (the bare `Base64(SHA-256(salt || secret))`) stay verifiable
 * via [verify]. Comparison uses MessageDigest.isEqual.
 */
object SecretHash {

    const val TAG = "pbkdf2-sha256"

    /** Default PBKDF2 iteration count. */
    const val PIN_ROUNDS = 150_000

    fun pbkdf2(secret: String, salt: ByteArray, rounds: Int = PIN_ROUNDS): String {
        // The 256 is the key length in bits: 32 bytes, 44 Base64 characters.
        val spec = PBEKeySpec(secret.toCharArray(), salt, rounds, 256)
        return try {
            val key = runCatching {
                // Any provider or derivation failure returns an empty string; finally still clears
                // the password.
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            }.getOrNull() ?: return ""
            "$TAG:$rounds:${Base64.getEncoder().encodeToString(key)}"
        } finally {
            spec.clearPassword()
        }
    }

    /** The legacy scheme. Kept only at the verification boundary. */
    fun legacySha256(secret: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(salt)
        }.digest(secret.toByteArray())
        return Base64.getEncoder().encodeToString(digest)
    }

    /** True when [stored] was produced by the current scheme and needs no upgrade. */
    fun isCurrent(stored: String): Boolean = stored.startsWith("$TAG:")

    fun verify(secret: String, salt: ByteArray, stored: String): Boolean {
        val candidate = if (isCurrent(stored)) {
            // Rounds come from the stored value, so older costs still verify; a missing or
            // non-numeric field fails.
            val rounds = stored.split(':').getOrNull(1)?.toIntOrNull() ?: return false
            if (rounds <= 0) return false
            pbkdf2(secret, salt, rounds)
        } else {
            // Any value without the tag prefix is checked as legacy.
            legacySha256(secret, salt)
        }
        // An empty candidate never matches, so a failed derivation cannot verify.
        if (candidate.isEmpty()) return false
        return MessageDigest.isEqual(candidate.toByteArray(), stored.toByteArray())
    }
}
