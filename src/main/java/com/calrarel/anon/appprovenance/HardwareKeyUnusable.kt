/*
 * Thrown when an alias has no certificate chain or private key.
 */
package com.calrarel.anon.appprovenance

class HardwareKeyUnusable : Exception("The hardware key is unusable.")
