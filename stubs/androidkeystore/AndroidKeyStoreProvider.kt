// Stand-in for the device's Android Keystore (Robolectric has no "AndroidKeyStore" provider): a
// plain JCA provider under that name with in-memory EC P-256 keys. Each key has a chain of two
// certificates, a leaf that carries the attestation challenge, signed by a stand-in root; its
// KeyInfo says the key is inside secure hardware. The device installs it; here the example or test
// does, with Security.addProvider.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in for the device's Android Keystore") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    // Only EC is registered, whereas the platform's AndroidKeyStore provider also makes RSA key
    // pairs and AES and HMAC keys.
    put("KeyPairGenerator.EC", Generator::class.java.name)
    put("KeyFactory.EC", Factory::class.java.name)
  }

  private class Entry(val key: PrivateKey, val chain: Array<X509Certificate>, val created: Date)

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.let { arrayOf(*it) }

    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    override fun engineDeleteEntry(alias: String) {
      entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)

    override fun engineSize() = entries.size

    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.chain[0] == cert }?.key

    /**
     * Every import throws in this stub, whereas the platform keystore accepts keys and
     * certificates set through setEntry, setKeyEntry and setCertificateEntry.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw KeyStoreException("Keys are made by the KeyPairGenerator only")
  }

  /** EC P-256 keys from a KeyGenParameterSpec, stored under its alias. */
  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      val given = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
      val curve = (given.algorithmParameterSpec as? ECGenParameterSpec)?.name
      // Only P-256 names pass here, whereas the platform keystore also accepts P-224, P-384 and
      // P-521.
      if (curve != null && curve !in setOf("secp256r1", "prime256v1", "P-256")) {
        throw InvalidAlgorithmParameterException("Unsupported curve $curve")
      }
      spec = given
    }

    override fun generateKeyPair(): KeyPair {
      val given = spec ?: throw IllegalStateException("Not initialized")
      val pair = newPair()
      // The chain is always two certificates ending at one in-memory root per process, whereas a
      // device's attestation chain usually has more certificates and ends at the platform's
      // attestation root.
      val leaf = certificate("CN=Android Keystore Key", pair.public, given.attestationChallenge, isCa = false)
      entries[given.keystoreAlias] = Entry(pair.private, arrayOf(leaf, root.second), Date())
      return pair
    }
  }

  /** Gives the KeyInfo of a stored key. */
  class Factory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val alias = entries.entries.firstOrNull { it.value.key == key }?.key
      if (alias == null || !keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Not a key of this store")
      // This KeyInfo is fixed whatever the KeyGenParameterSpec asked for (signing, SHA-256, 256
      // bits, trusted environment, no user authentication), whereas the platform reports the key's
      // actual properties.
      val info = KeyInfo(
        alias, true, KeyProperties.ORIGIN_GENERATED, 256, null, null, null, KeyProperties.PURPOSE_SIGN,
        arrayOf(), arrayOf(), arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(),
        false, 0, 0, false, false, false, false, false, false,
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
      )
      return keySpec.cast(info)
    }

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("Unsupported")

    override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("Unsupported")

    override fun engineTranslateKey(key: Key?): Key = throw InvalidKeySpecException("Unsupported")
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** The Android attestation extension; here it holds the challenge as an OCTET STRING. */
    const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

    private val entries = ConcurrentHashMap<String, Entry>()
    private val serials = AtomicLong(1)

    private val root: Pair<KeyPair, X509Certificate> by lazy {
      val pair = newPair()
      pair to certificate("CN=Stand-in Keystore Root", pair.public, null, isCa = true, signer = pair)
    }

    private fun newPair(): KeyPair =
      KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun certificate(
      subject: String,
      publicKey: PublicKey,
      challenge: ByteArray?,
      isCa: Boolean,
      signer: KeyPair = root.first,
    ): X509Certificate {
      val now = System.currentTimeMillis()
      val issuer = if (isCa) X500Name(subject) else X500Name("CN=Stand-in Keystore Root")
      val builder = JcaX509v3CertificateBuilder(
        issuer, BigInteger.valueOf(serials.getAndIncrement()), Date(now - 60_000), Date(now + 3_650L * 86_400_000),
        X500Name(subject), publicKey,
      ).addExtension(Extension.basicConstraints, true, BasicConstraints(isCa))
      challenge?.let { builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DEROctetString(it)) }
      return JcaX509CertificateConverter().getCertificate(
        builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer.private)),
      )
    }
  }
}
