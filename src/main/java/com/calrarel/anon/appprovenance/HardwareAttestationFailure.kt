/*
 * Exception carrying a HardwareAttestationError reason behind one fixed message.
 */
package com.calrarel.anon.appprovenance

class HardwareAttestationFailure(
    val reason: HardwareAttestationError,
) : Exception("Hardware app verification failed.")
