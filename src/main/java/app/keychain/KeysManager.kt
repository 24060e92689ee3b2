/*
 * Lets the user pick a key from the Android KeyChain and returns the key, its chain and a summary
 * model. The flow suspends on a cancellable continuation handed to AliasCallback. The system
 * picker calls back with an alias, and the callback loads the key and chain, builds the model
 * through buildCertificateInfo and resumes the continuation once with a Result. An insecure
 * device, a cancelled choice or an unreadable key arrive as failed Results rather than thrown
 * exceptions.
 */
package app.keychain

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import es.gob.fenreto.certificatesigner.models.PFCertificateInfo
import model.CertificateUsage
import common.CertificateNames
import common.CertificateReadException
import common.DeviceNotSecureException
import common.KeyAccessException
import common.NoAliasException
import java.security.KeyStore
import java.security.cert.X509Certificate
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine

/** Entity that manager the certificates in the "KeyChain". */
class KeysManager {

    // Get a PrivateKeyEntry from the keychain installed certificates.
    suspend fun getPrivateKeyEntry(activity: Activity) = flow {
        // Each collection opens the picker again and emits one Result.
        emit(getPrivateKeyEntryFromCertificate(activity))
    }

    // Gets a PrivateKeyEntry instance from a digital certificate. The user must choose a certificate from the Keystore
    private suspend fun getPrivateKeyEntryFromCertificate(activity: Activity) =
        suspendCancellableCoroutine<Result<Pair<KeyStore.PrivateKeyEntry, PFCertificateInfo>>> { continuation ->
            val keyguardManager =
                activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            // The picker is shown only when the device has a secure lock screen; otherwise the
            // coroutine resumes at once with DeviceNotSecureException.
            if (keyguardManager.isDeviceSecure) {
                // The null key types, issuers, host and alias and the port 0 put no restriction on
                // the picker. The coroutine stays suspended until the callback runs.
                KeyChain.choosePrivateKeyAlias(
                    activity, AliasCallback(activity, this, continuation), null, null, null, 0, null
                )
            } else {
                continuation.resume(Result.failure(DeviceNotSecureException()))
            }
        }

    // Build a certificate model from the chosen PrivateKeyEntry
    private fun buildCertificateInfo(alias: String, entry: KeyStore.PrivateKeyEntry): Result<PFCertificateInfo> {
        return try {
            // Only the leaf certificate is read. A non-X.509 certificate makes the cast throw,
            // which the catch turns into CertificateReadException.
            val certX509 = entry.certificate as X509Certificate
            val keyUsage = ArrayList<CertificateUsage>()
            // A null keyUsage, when the extension is absent, gives an empty list. Bits 0, 1 and 3
            // map to SIGNING, AUTHENTICATION and ENCRYPTION, and other bits are skipped. For
            // example, [true, false, false, true] yields SIGNING and ENCRYPTION.
            certX509.keyUsage?.indices?.forEach { i ->
                when (i) {
                    0 -> if (certX509.keyUsage[i]) keyUsage.add(CertificateUsage.SIGNING)
                    1 -> if (certX509.keyUsage[i]) keyUsage.add(CertificateUsage.AUTHENTICATION)
                    3 -> if (certX509.keyUsage[i]) keyUsage.add(CertificateUsage.ENCRYPTION)
                    else -> {}
                }
            }
            // When the subject or issuer has no common name, the model gets an empty string
            // instead of a failure.
            Result.success(
                PFCertificateInfo(
                    alias,
                    certX509,
                    CertificateNames.commonName(certX509.subjectX500Principal.toString())
                        ?: "",
                    CertificateNames.commonName(certX509.issuerDN.toString()) ?: "",
                    certX509.notAfter,
                    keyUsage
                )
            )
        } catch (t: Throwable) {
            Result.failure(CertificateReadException(t))
        }
    }

    // Callback that return the result of the certificate selection
    private class AliasCallback(
        private val activity: Activity,
        private val manager: KeysManager,
        private val continuation: CancellableContinuation<Result<Pair<KeyStore.PrivateKeyEntry, PFCertificateInfo>>>
    ) : KeyChainAliasCallback {

        override fun alias(alias: String?) {
            if (alias != null) {
                try {
                    // Any failure loading the key or chain resumes with KeyAccessException
                    // carrying the message.
                    val entry = KeyStore.PrivateKeyEntry(
                        KeyChain.getPrivateKey(activity, alias),
                        KeyChain.getCertificateChain(activity, alias)
                    )
                    val certificate = manager.buildCertificateInfo(alias, entry)
                    // The pair of entry and model is sent only when building the model succeeded;
                    // otherwise the building error is passed on.
                    continuation.resume(
                        if (certificate.getOrNull() != null) {
                            Result.success(entry to certificate.getOrNull()!!)
                        } else {
                            Result.failure(certificate.exceptionOrNull() ?: Throwable(""))
                        }
                    )
                } catch (t: Throwable) {
                    continuation.resume(
                        Result.failure(
                            KeyAccessException(t.localizedMessage ?: "")
                        )
                    )
                }
            } else {
                // A null alias means the user chose no certificate, reported as NoAliasException.
                continuation.resume(Result.failure(NoAliasException()))
            }
        }
    }
}
