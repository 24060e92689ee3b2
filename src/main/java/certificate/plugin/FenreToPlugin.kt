/*
 * Bridges a Flutter method channel named "firma_fenreto" to a CertificateSigner. Each incoming
 * method name becomes a signer call, and the channel gets back a success, an error or no reply.
 * The channel is created on engine attach, and the signer and activity on activity attach, so
 * calls depend on both having happened. Installing a certificate finishes through an activity
 * result: request code 1234 keys a callback in pendingCallbacks, and the activity result listener
 * maps the result code to a SignResult and hands it to that callback, which answers the channel.
 * Certificate details go back to Dart as a string-keyed map.
 */
package certificate.plugin

import android.app.Activity
import android.content.Intent
import app.selbetia.CertificateSigner
import signererrors.MissingKeyException
import signererrors.SelectionCanceledException
import es.gob.fenreto.certificatesigner.models.PFCertificateInfo
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.GregorianCalendar

class FenreToPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var certificateSigner: CertificateSigner
    private lateinit var activity: Activity
    /**
     * Callbacks keyed by request code. addCertificate always uses 1234, so each new call replaces
     * the previous entry, and nothing here removes an entry after it fires.
     */
    private val pendingCallbacks = mutableMapOf<Int, ResultCallback>()

    /**
     * Every callback whose key equals requestCode gets the mapped SignResult, and any result code
     * other than OK or CANCELED becomes UNKNOWN. It returns true for every request code, so the
     * listener reports each activity result as handled even when no callback matched.
     */
    private fun dispatchActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        pendingCallbacks.forEach { (code, callback) ->
            if (requestCode == code) {
                callback.onResult(
                    when (resultCode) {
                        Activity.RESULT_OK -> SignResult.SUCCESS
                        Activity.RESULT_CANCELED -> SignResult.CANCELED
                        else -> SignResult.UNKNOWN
                    }
                )
            }
        }
        return true
    }

    /**
     * Sends at most one reply: success with no value, or an error code with no message or details.
     * A null result sends nothing, leaving the Dart call unanswered.
     */
    private fun replyResult(channelReply: MethodChannel.Result, signResult: SignResult?) {
        when (signResult) {
            SignResult.SUCCESS -> channelReply.success(null)
            SignResult.CANCELED -> channelReply.error("AddCertificateCanceled", null, null)
            SignResult.UNKNOWN -> channelReply.error("UnknownError", null, null)
            null -> {}
        }
    }

    /**
     * A null input returns null, which Dart receives as no certificate. Usages are joined by their
     * names with ";", and the certificate is sent as its encoded bytes.
     */
    private fun buildCertificateMap(certificateInfo: PFCertificateInfo?): HashMap<String, Any?>? {
        if (certificateInfo == null)
            return null

        // Calendar MONTH is zero-based, so 1 is added: 15 March 2025 becomes "15-3-2025".
        val expirationDate = GregorianCalendar().apply {
            time = certificateInfo.expirationDate
        }
        return hashMapOf(
            "alias" to certificateInfo.alias,
            "holderName" to certificateInfo.ownerCommonName,
            "emitterName" to certificateInfo.issuerCommonName,
            "expirationDate" to expirationDate.let {
                "${
                    it.get(
                        GregorianCalendar.DATE
                    )
                }-${it.get(GregorianCalendar.MONTH) + 1}-${it.get(GregorianCalendar.YEAR)}"
            },
            "usages" to certificateInfo.usage.joinToString(";") { it.name },
            "certEncoded" to certificateInfo.certificate.encoded
        )
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        try {
            // Both the signer and the activity come from the same binding. If the signer
            // constructor throws, the exception is only printed and neither field is set.
            certificateSigner = CertificateSigner(binding.activity)
            activity = binding.activity
            // The lambda's Boolean is the listener's return value, so dispatchActivityResult
            // decides whether the result counts as handled.
            binding.addActivityResultListener { requestCode, resultCode, data ->
                dispatchActivityResult(
                    requestCode, resultCode, data
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "firma_fenreto")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "addCertificate" -> {
                try {
                    // A non-map argument gives null here. The non-null cast on the next line then
                    // throws, and the catch reports it as UnknownError.
                    val arguments = call.arguments as? HashMap<*, *>
                    val cert = arguments?.get("cert") as ByteArray
                    val alias = arguments["alias"] as String?
                    certificateSigner.installPkcs12(cert, alias, 1234)
                    // The callback is stored after the install has been started. The channel reply
                    // is sent only when an activity result with code 1234 arrives and passes
                    // through dispatchActivityResult and replyResult.
                    pendingCallbacks[1234] = ResultCallback {
                        replyResult(
                            channelReply = result,
                            signResult = it
                        )
                    }
                } catch (e: Exception) {
                    result.error("UnknownError", e.message, e.cause?.toString())
                }
            }

            "deleteDefaultCertificate" -> {
                try {
                    // Replies success as soon as openCredentialSettings returns, without waiting
                    // for any activity result.
                    certificateSigner.openCredentialSettings()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("UnknownError", e.message, e.cause?.toString())
                }
            }

            "getDefaultCertificate" -> {
                val certificateInfo = certificateSigner.getSelectedCertificate()
                // A null selection becomes a null map, so Dart gets null instead of an error.
                result.success(buildCertificateMap(certificateInfo))
            }

            "signWithDefaultCertificate" -> {
                val arguments = call.arguments as? HashMap<*, *>
                val dataToEncode = arguments?.get("dataToEncode") as ByteArray
                val algorithm = arguments["algorithm"] as String

                // The reply is deferred to the callbacks. Signed bytes go back under the key
                // "signed", a MissingKeyException becomes NotSelectedCertificate, and any other
                // error becomes UnknownError.
                certificateSigner.signWithDefaultCertificate(
                    data = dataToEncode,
                    algorithm = algorithm,
                    onSuccess = { signed: ByteArray ->
                        result.success(hashMapOf("signed" to signed))
                    },
                    onError = { exception: Throwable ->
                        when (exception) {
                            is MissingKeyException -> {
                                // The details hold toString(), while the other errors pass their
                                // cause's toString().
                                result.error(
                                    "NotSelectedCertificate", exception.message, exception.toString()
                                )
                            }

                            else -> {
                                result.error("UnknownError", exception.message, exception.cause?.toString())
                            }
                        }
                    },
                )
            }

            "clearDefaultCertificate" -> {
                try {
                    certificateSigner.clear()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("UnknownError", e.message, e.cause?.toString())
                }
            }

            "selectDefaultCertificate" -> {
                certificateSigner.selectDefaultCertificate(
                    onSuccess = { cert ->
                        result.success(buildCertificateMap(cert))
                    },
                    onError = { error ->
                        when (error) {
                            is SelectionCanceledException -> {
                                // A canceled selection replies with null, the same value Dart gets
                                // when no certificate is set, and not with an error.
                                result.success(null)
                            }
                            else -> {
                                result.error("UnknownError", error.message, error.cause?.toString())
                            }
                        }
                    }
                )
            }

            else -> {
                // Any method name not matched above is reported as not implemented.
                result.notImplemented()
            }
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }
}
