/*
 * Drives the plugin through FlutterHost as the Dart side would, and checks each reply on the
 * firma_fenreto channel. The checks cover the selected certificate's fields, a signature that
 * verifies with that certificate, the error codes for each failing case, and the activities
 * started to install or remove credentials. Before each test the credential is put into
 * ShadowKeyChain, the user's pick is set to ana, and a fresh host is built. Tests needing other
 * settings change them before calling, or build a new host.
 */
package certificate.plugin

import android.app.Activity
import android.security.KeyChain
import example.FlutterHost
import example.credential
import java.security.Signature
import java.security.cert.CertificateFactory
import keychain.ShadowKeyChain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FenreToPluginTest {
    private lateinit var host: FlutterHost

    /**
     * Signs the fixed DATA bytes. On success the reply's map holds the signature under signed;
     * otherwise the reply carries an error code.
     */
    private fun sign(algorithm: String) =
        host.call("signWithDefaultCertificate", hashMapOf("dataToEncode" to DATA, "algorithm" to algorithm))

    @Before
    fun putCredentialOnDevice() {
        ShadowKeyChain.install(credential(), "secret")
        ShadowKeyChain.userPick = "ana"
        // Built last, so the plugin attaches to an activity whose keychain already holds the
        // credential. The device is secure by default.
        host = FlutterHost()
    }

    @Test
    fun selectThenReadTheSelection() {
        val reply = host.call("selectDefaultCertificate")
        val selected = reply.value as Map<*, *>
        assertEquals("ana", selected["alias"])
        assertEquals("Ana Ruiz", selected["holderName"])
        assertEquals("Fenreto Test CA", selected["emitterName"])
        // The date comes as day-month-year, with the month here having no leading zero.
        assertEquals("13-3-2035", selected["expirationDate"])
        // Usages arrive as a single string joined by semicolons.
        assertEquals("SIGNING;AUTHENTICATION;ENCRYPTION", selected["usages"])
        val chain = KeyChain.getCertificateChain(host.activity, "ana")!!
        assertArrayEquals(chain[0].encoded, selected["certEncoded"] as ByteArray)
        // The same text comes back from getDefaultCertificate, so the plugin keeps the selection
        // between calls.
        assertEquals(reply.text, host.call("getDefaultCertificate").text)
    }

    @Test
    fun cancelledChoiceRepliesNullAndSelectsNothing() {
        // Set after the host is built. The shadow chooser reads userPick on each call, so null
        // here makes it answer with no alias.
        ShadowKeyChain.userPick = null
        val reply = host.call("selectDefaultCertificate")
        // A cancelled choice is a success carrying null, not an error.
        assertEquals("null", reply.text)
        assertEquals("null", host.call("getDefaultCertificate").text)
    }

    @Test
    fun deviceWithoutScreenLockRepliesUnknownError() {
        // A new host on a device with no secure lock screen. Selection fails with UnknownError and
        // nothing is selected.
        host = FlutterHost(secureDevice = false)
        assertEquals("UnknownError", host.call("selectDefaultCertificate").error)
        assertNull(host.call("getDefaultCertificate").value)
    }

    @Test
    fun signAfterSelectVerifiesWithTheCertificate() {
        val certificate = (host.call("selectDefaultCertificate").value as Map<*, *>)["certEncoded"] as ByteArray
        val signed = (sign("SHA256withRSA").value as Map<*, *>)["signed"] as ByteArray
        val verifier = Signature.getInstance("SHA256withRSA")
        // The signature is verified against the public key of the certificate the selection
        // returned, over the same DATA bytes.
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()))
        verifier.update(DATA)
        assertTrue(verifier.verify(signed))
        // A certificate is selected here, so an unresolvable algorithm name gives UnknownError
        // rather than NotSelectedCertificate.
        assertEquals("UnknownError", sign("MD5withNothing").error)
    }

    @Test
    fun signWithNothingSelectedOrAfterClearRepliesNotSelectedCertificate() {
        assertEquals("NotSelectedCertificate", sign("SHA256withRSA").error)
        host.call("selectDefaultCertificate")
        // Clearing replies null and drops the selection, so signing goes back to
        // NotSelectedCertificate.
        assertEquals("null", host.call("clearDefaultCertificate").text)
        assertEquals("NotSelectedCertificate", sign("SHA256withRSA").error)
    }

    @Test
    fun addCertificateStartsTheInstallerAndRepliesItsResult() {
        val shadowActivity = shadowOf(host.activity)
        val added = host.call("addCertificate", hashMapOf("cert" to credential(), "alias" to "ana"))
        val installer = shadowActivity.nextStartedActivityForResult
        assertEquals("android.credentials.INSTALL", installer.intent.action)
        // The installer is started for result with request code 1234, carrying the PKCS#12 bytes
        // and the alias under the PKCS12 and name extras.
        assertEquals(1234, installer.requestCode)
        assertArrayEquals(credential(), installer.intent.getByteArrayExtra("PKCS12"))
        assertEquals("ana", installer.intent.getStringExtra("name"))
        // No reply yet: the call stays open until the activity result arrives.
        assertEquals("(no reply)", added.text)
        shadowActivity.receiveResult(installer.intent, Activity.RESULT_OK, null)
        // RESULT_OK answers the pending call with null, while RESULT_CANCELED below answers it
        // with AddCertificateCanceled.
        assertEquals("null", added.text)

        val cancelled = host.call("addCertificate", hashMapOf("cert" to credential(), "alias" to "ana"))
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("AddCertificateCanceled", cancelled.error)

        // Without cert the call fails with UnknownError, and no installer is started.
        assertEquals("UnknownError", host.call("addCertificate", hashMapOf("alias" to "ana")).error)
        assertNull(shadowActivity.nextStartedActivityForResult)
    }

    @Test
    fun deleteOpensTheCredentialSettings() {
        // Deleting only opens the system credentials screen and replies null at once.
        assertEquals("null", host.call("deleteDefaultCertificate").text)
        assertEquals("com.android.settings.USER_CREDENTIALS", shadowOf(host.activity).nextStartedActivity.action)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the plugin does not handle is answered with notImplemented.
        assertEquals("not implemented", host.call("verify").text)
    }

    companion object {
        private val DATA = "Hello".toByteArray()
    }
}
