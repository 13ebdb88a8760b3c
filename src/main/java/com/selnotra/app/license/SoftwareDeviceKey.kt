/*
 * Keeps a P-256 private key in memory and signs with SHA256withECDSA for DeviceKey callers.
 * generate makes a fresh pair, while fromPkcs8 rebuilds a stored one and accepts it only if a
 * probe signature verifies against the given public key; privatePkcs8 returns the encoding to
 * persist.
 */
package com.selnotra.app.license

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/**
 * A P-256 device key pair held in plain software.
 */
class SoftwareDeviceKey(
    private val privateKey: PrivateKey,
    override val publicSpki: ByteArray,
) : DeviceKey {

    /**
     * A fresh Signature per call means no signer state is shared between calls.
     */
    override fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(data)
            sign()
        }

    fun privatePkcs8(): ByteArray = privateKey.encoded

    companion object {
        fun generate(): SoftwareDeviceKey {
            val keyPair = KeyPairGenerator.getInstance("EC").run {
                initialize(ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            return SoftwareDeviceKey(keyPair.private, keyPair.public.encoded)
        }

        fun fromPkcs8(pkcs8: ByteArray, publicSpki: ByteArray): SoftwareDeviceKey {
            // The curve is checked before the private bytes are parsed.
            require(LeaseFormat.isP256Spki(publicSpki)) { "P-256 key expected" }
            val privateKey = KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            // Check that the private key matches the public key.
            val probe = "probe".toByteArray()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(probe)
                sign()
            }
            // A mismatched pair would sign data that no holder of publicSpki can verify, so
            // loading fails here.
            require(LeaseFormat.verifySignature(publicSpki, probe, signature)) {
                "private and public key do not belong together"
            }
            return SoftwareDeviceKey(privateKey, publicSpki)
        }
    }
}
