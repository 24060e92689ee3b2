/*
 * Signs bytes with a private key entry. The algorithm is looked up by name, and the outcome is
 * wrapped in a Result that a single-value cold flow emits.
 */
package app.keychain

import common.SigningException
import common.UnknownSigningException
import java.security.KeyStore
import java.security.Signature
import kotlinx.coroutines.flow.flow

/** Entity that manager the data signing. */
class DataSignerManager {

    // Signs a set of bytes with a certificate
    private suspend fun signData(
        data: ByteArray,
        entry: KeyStore.PrivateKeyEntry,
        name: String
    ): Result<ByteArray> {
        return try {
            // The name must equal the first element of a pair from SignatureAlgorithms.all(); the
            // second is the JCA algorithm name. With no match first throws, which ends as a
            // SigningException.
            val algorithm = SignatureAlgorithms.all().first { it.first == name }
            val signer = Signature.getInstance(algorithm.second)
            val key = entry.privateKey ?: return Result.failure(UnknownSigningException())

            signer.initSign(key)
            signer.update(data)

            Result.success(signer.sign())
        } catch (t: Throwable) {
            Result.failure(
                SigningException(
                    t.localizedMessage ?: ""
                )
            )
        }
    }

    /**
     * Signing runs only when the flow is collected, once per collection.
     */
    suspend fun signWithCertificate(data: ByteArray, entry: KeyStore.PrivateKeyEntry, algorithm: String) = flow {
        emit(signData(data, entry, algorithm))
    }
}
