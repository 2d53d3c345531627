/*
 * Wraps the Android Keystore to create hardware-backed P-256 signing keys that carry an
 * attestation challenge, export their certificate chains as encoded bytes, sign messages and
 * delete them by alias. One KeyStore, loaded on first use, is shared by every method. An alias
 * must go through generate before certificateChain or sign can succeed, since both throw
 * HardwareKeyUnusable when the chain or key is absent. Each generate call first prunes a few old
 * legacy aliases.
 */
package com.calrarel.anon.appprovenance

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit

class AndroidHardwareAttestationKeyStore : HardwareAttestationKeyStore {
    /**
     * The Android Keystore has to be loaded with null parameters before any alias query, and lazy
     * delays that until the first call.
     */
    private val store: KeyStore by lazy {
        KeyStore.getInstance(KEY_STORE_PROVIDER).apply {
            load(null)
        }
    }

    override fun contains(alias: String): Boolean = store.containsAlias(alias)

    override fun generate(alias: String, challenge: ByteArray) {
        // Cleanup runs first, so a STORAGE failure there stops generate before a new key is made.
        cleanupAbandonedAliases()
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec(NIST_CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge.copyOf())
            .build()
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEY_STORE_PROVIDER
        )
        generator.initialize(spec)
        val privateKey = generator.generateKeyPair().private
        val factory = KeyFactory.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEY_STORE_PROVIDER
        )
        // KeyInfo tells whether the key material lives in secure hardware, and software-only keys
        // are rejected as UNSUPPORTED.
        val info = factory.getKeySpec(privateKey, KeyInfo::class.java)
        if (!info.isInsideSecureHardware) {
            throw HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED)
        }
    }

    override fun certificateChain(alias: String): List<ByteArray> {
        // A null chain means the alias holds no certificate entry.
        val chain = store.getCertificateChain(alias) ?: throw HardwareKeyUnusable()
        return chain.map { certificate ->
            val x509Certificate = certificate as? X509Certificate
                ?: throw HardwareAttestationFailure(HardwareAttestationError.PROVIDER)
            // Each certificate becomes its DER bytes, in the order the keystore returns them, leaf
            // first.
            x509Certificate.encoded
        }
    }

    override fun sign(alias: String, message: ByteArray): ByteArray {
        // Keystore keys take no password, and a missing alias or a non-private-key entry both
        // count as unusable.
        val privateKey = store.getKey(alias, null) as? PrivateKey
            ?: throw HardwareKeyUnusable()
        // SHA-256 matches the only digest allowed in generate's spec.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(message)
        return signature.sign()
    }

    override fun delete(alias: String) {
        // Deleting an absent alias does nothing.
        if (store.containsAlias(alias)) {
            store.deleteEntry(alias)
        }
    }

    // Removes legacy aliases older than a day, bounded in how many are scanned and deleted per call.
    private fun cleanupAbandonedAliases() {
        // The cutoff is now minus 86,400,000 ms, and only entries created before it are removed.
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        var scanned = 0
        var deleted = 0
        val aliases = store.aliases()
        // The loop stops after 256 aliases are examined or 8 are deleted, whichever comes first.
        while (aliases.hasMoreElements() && scanned < 256 && deleted < 8) {
            scanned += 1
            val alias = aliases.nextElement()
            if (!isLegacyHardwareAlias(alias)) continue
            // Aliases with no creation date are skipped.
            val creation = store.getCreationDate(alias)?.time ?: continue
            if (creation < cutoff) {
                try {
                    store.deleteEntry(alias)
                    deleted += 1
                } catch (e: Exception) {
                    // Any deletion error becomes STORAGE, which also aborts the calling generate.
                    throw HardwareAttestationFailure(HardwareAttestationError.STORAGE)
                }
            }
        }
    }

    private companion object {
        const val KEY_STORE_PROVIDER = "AndroidKeyStore"
        const val NIST_CURVE = "secp256r1"
    }
}
