/*
 * Keeps one private key and its certificate between calls: selectDefaultCertificate loads them
 * asynchronously from KeysManager, and signWithDefaultCertificate hands the stored key to
 * DataSignerManager. Selection must succeed before signing, and clear drops both. Each job runs in
 * SignerScope and reports through the caller's success and error callbacks.
 */
package app.selbetia

import android.app.Activity
import app.keychain.CertificateInstaller
import app.keychain.DataSignerManager
import app.keychain.KeysManager
import app.signing.SignerScope
import app.signing.collect
import es.gob.fenreto.certificatesigner.models.PFCertificateInfo
import java.security.KeyStore.PrivateKeyEntry
import kotlinx.coroutines.launch
import signererrors.MissingKeyException

class CertificateSigner(private val activity: Activity) {
    /**
     * Set only by a successful selectDefaultCertificate and read by signWithDefaultCertificate.
     */
    private var selectedKey: PrivateKeyEntry? = null
    private var selectedCertificate: PFCertificateInfo? = null

    private val scope = SignerScope()
    private val loader = KeysManager()
    private val signer = DataSignerManager()
    private val certificateInstaller = CertificateInstaller(activity)

    fun clear() {
        selectedKey = null
        selectedCertificate = null
    }

    fun openCredentialSettings(): Boolean {
        return certificateInstaller.openCredentialSettings()
    }

    fun getSelectedCertificate(): PFCertificateInfo? {
        return selectedCertificate
    }

    fun installPkcs12(pkcs12: ByteArray, name: String?, requestCode: Int?): Boolean {
        return certificateInstaller.installPkcs12(pkcs12, name, requestCode)
    }

    fun selectDefaultCertificate(
        onSuccess: (PFCertificateInfo) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        scope.launch {
            loader.getPrivateKeyEntry(activity).collect({
                // The key and certificate are stored before onSuccess runs, so a callback that
                // signs straight away uses the new key.
                selectedKey = it.first
                selectedCertificate = it.second
                onSuccess(it.second)
            }, onError)
        }
    }

    fun signWithDefaultCertificate(
        data: ByteArray,
        algorithm: String,
        onSuccess: (ByteArray) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // The key is read once, before the signing job starts
        val key = selectedKey
        // If nothing is selected yet or clear was called, the error is reported at once and no job
        // is launched.
        if (key == null) {
            onError(MissingKeyException())
        } else scope.launch {
            signer.signWithCertificate(data, key, algorithm).collect(onSuccess, onError)
        }
    }
}
