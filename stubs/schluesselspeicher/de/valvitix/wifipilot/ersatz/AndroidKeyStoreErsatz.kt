// Ersatz für den Hardware-Schlüsselspeicher des Telefons („AndroidKeyStore“), den Robolectric nicht hat:
// ein einfacher JCA-Provider unter diesem Namen, dessen Schlüssel als Software-Schlüssel im Speicher liegen.
// MasterKey und EncryptedSharedPreferences (Einstellungen) erzeugen und lesen darüber ihren Hauptschlüssel.
// Tests melden ihn an, bevor die App ihre Einstellungen zum ersten Mal berührt.
package de.valvitix.wifipilot.ersatz

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreErsatz : Provider("AndroidKeyStore", "1.0", "Software-Ersatz des AndroidKeyStore") {

    private val schluessel = ConcurrentHashMap<String, Key>()

    init {
        put("KeyStore.AndroidKeyStore", Speicher::class.java.name)
        put("KeyGenerator.AES", Erzeuger::class.java.name)
    }

    /** Meldet den Provider einmal je JVM an. */
    fun anmelden() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Speicher : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = schluessel.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = schluessel[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            schluessel[alias] = key
        }
        override fun engineDeleteEntry(alias: String) { schluessel.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(schluessel.keys.toList())
        override fun engineSize() = schluessel.size
        override fun engineIsKeyEntry(alias: String) = schluessel.containsKey(alias)

        // Zertifikate kennt dieser Speicher nicht.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Erzeugt einen AES-Schlüssel der verlangten Größe und legt ihn unter dem Alias der Vorgabe ab. */
    class Erzeuger : KeyGeneratorSpi() {
        private var vorgabe: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            vorgabe = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(vorgabe) { "KeyGenParameterSpec fehlt" }
            val erzeuger = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }
            return erzeuger.generateKey().also { schluessel[spec.keystoreAlias] = it }
        }
    }
}
