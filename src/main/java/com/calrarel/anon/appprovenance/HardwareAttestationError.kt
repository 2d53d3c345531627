/*
 * Reasons carried by HardwareAttestationFailure, such as UNSUPPORTED for keys outside secure
 * hardware.
 */
package com.calrarel.anon.appprovenance

enum class HardwareAttestationError {
    INVALID_INPUT,
    UNSUPPORTED,
    PROVIDER,
    STORAGE,
    RETRYABLE,
}
