/*
 * Alias-keyed hardware key operations, and in AndroidHardwareAttestationKeyStore an alias must be
 * generated before certificateChain or sign succeed on it.
 */
package com.calrarel.anon.appprovenance

interface HardwareAttestationKeyStore {
    fun contains(alias: String): Boolean
    fun generate(alias: String, challenge: ByteArray)
    fun certificateChain(alias: String): List<ByteArray>
    fun sign(alias: String, message: ByteArray): ByteArray
    fun delete(alias: String)
}
