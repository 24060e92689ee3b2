// Stand-in for the device's credential storage (a device is not rebuilt): a Robolectric shadow of
// android.security.KeyChain that keeps the credentials put on the device, answers the chooser with
// the user's pick and hands out their key and chain. createInstallIntent stays Android's own.
package keychain

import android.app.Activity
import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(KeyChain::class)
class ShadowKeyChain {
    companion object {
        private val credentials = HashMap<String, KeyStore.PrivateKeyEntry>()

        /** The alias the device's user picks in the chooser; null cancels it. */
        var userPick: String? = null

        /** Puts each key of a PKCS#12 file on the device, under its alias, as a user installs it. */
        fun install(pkcs12: ByteArray, password: String) {
            val store = KeyStore.getInstance("PKCS12")
            store.load(pkcs12.inputStream(), password.toCharArray())
            val protection = KeyStore.PasswordProtection(password.toCharArray())
            store.aliases().toList().filter { store.isKeyEntry(it) }.forEach {
                credentials[it] = store.getEntry(it, protection) as KeyStore.PrivateKeyEntry
            }
        }

        @JvmStatic
        @Implementation
        fun choosePrivateKeyAlias(
            activity: Activity, response: KeyChainAliasCallback, keyTypes: Array<String>?,
            issuers: Array<Principal>?, host: String?, port: Int, alias: String?
        ) {
            response.alias(userPick?.takeIf { it in credentials })
        }

        @JvmStatic
        @Implementation
        fun getPrivateKey(context: Context, alias: String): PrivateKey? = credentials[alias]?.privateKey

        @JvmStatic
        @Implementation
        fun getCertificateChain(context: Context, alias: String): Array<X509Certificate>? =
            credentials[alias]?.certificateChain?.map { it as X509Certificate }?.toTypedArray()

        @JvmStatic
        @Resetter
        fun reset() {
            credentials.clear()
            userPick = null
        }
    }
}
