package com.calrarel.anon.appprovenance

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

const val HARDWARE_KEY_ALIAS_PREFIX = "anon.hardware.key.v1."

const val LEGACY_HARDWARE_ALIAS_PREFIX = "anon.provenance.hardware.v1."

/**
 * Returns null unless scope is 0x plus 40 hex digits; it is lowercased first so case variants
 * share one alias of prefix plus 64 hex characters.
 */
fun hardwareKeyAlias(scope: String): String? {
    if (!scope.matches(Regex("^0x[0-9a-fA-F]{40}$"))) return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(scope.lowercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8))
    // Masking keeps negative bytes at two digits, e.g. -1 becomes ff.
    val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return HARDWARE_KEY_ALIAS_PREFIX + hex
}

fun isLegacyHardwareAlias(alias: String): Boolean =
    alias.startsWith(LEGACY_HARDWARE_ALIAS_PREFIX) && !alias.startsWith(HARDWARE_KEY_ALIAS_PREFIX)

// Converts a DER-encoded ECDSA signature into the raw 64-byte r || s form.
fun ecdsaDerToRaw(der: ByteArray): ByteArray {
    // 8 bytes is the smallest SEQUENCE of two one-byte INTEGERs; only a single length byte equal
    // to the remaining size is accepted.
    if (der.size < 8 || der[0] != 0x30.toByte() || (der[1].toInt() and 0xff) != der.size - 2) {
        malformedDer()
    }

    var offset = 2
    fun readInteger(): ByteArray {
        if (offset + 2 > der.size || der[offset] != 0x02.toByte()) malformedDer()
        val raw = der[offset + 1].toInt() and 0xff
        offset += 2
        if (raw == 0 || offset + raw > der.size) malformedDer()
        var start = offset
        // Strips DER sign padding but keeps at least one byte, so a 33-byte r starting with 0x00
        // becomes 32.
        while (start < offset + raw - 1 && der[start] == 0.toByte()) {
            start += 1
        }
        val value = der.copyOfRange(start, offset + raw)
        offset += raw
        if (value.size > 32) malformedDer()
        // Left-pads to 32 bytes, e.g. a 31-byte value gets one leading zero.
        return ByteArray(32 - value.size) + value
    }

    val r = readInteger()
    val s = readInteger()
    // Bytes left over after s are rejected.
    if (offset != der.size) malformedDer()
    return r + s
}

private fun malformedDer(): Nothing =
    throw HardwareAttestationFailure(HardwareAttestationError.PROVIDER)
