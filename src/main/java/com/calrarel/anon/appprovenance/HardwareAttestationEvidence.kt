/*
 * Holds string-encoded attestation chain and signature, and asMap exposes them under fixed keys.
 */
package com.calrarel.anon.appprovenance

data class HardwareAttestationEvidence(
    val certificateChain: List<String>,
    val signature: String,
) {
    fun asMap(): Map<String, Any?> = mapOf(
        "certificateChain" to certificateChain,
        "signature" to signature,
    )
}
