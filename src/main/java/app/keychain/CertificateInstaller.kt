/*
 * Sends the user to system screens for certificates. openCredentialSettings tries three Settings
 * targets in turn, moving to the next whenever starting one throws. installPkcs12 hands a PKCS#12
 * blob to the KeyChain install flow. In both, true only means an activity was started, not that a
 * certificate was installed.
 */
package app.keychain

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.security.KeyChain

/** Entity that manager the certificates installation in the class "KeyChain". */
class CertificateInstaller(private val activity: Activity) {

    // Opens the native device settings that allow to install digital certificates
    fun openCredentialSettings(): Boolean {
        return try {
            // First choice is the user credentials screen by its action string; any Throwable,
            // such as no matching activity, moves on to the next target.
            activity.startActivity(Intent("com.android.settings.USER_CREDENTIALS"))
            true
        } catch (t: Throwable) {
            t.printStackTrace()
            try {
                val intent = Intent()

                // The second attempt opens the Settings SubSettings host directly and, through the
                // fragment extra, asks it to show the user credentials fragment.
                intent.component = ComponentName(
                    "com.android.settings", "com.android.settings.SubSettings"
                )
                intent.putExtra(
                    ":android:show_fragment",
                    "com.android.settings.UserCredentialsSettings"
                )

                activity.startActivity(intent)
                true
            } catch (t: Throwable) {
                t.printStackTrace()
                try {
                    // Last resort is the general privacy settings; false comes back only when all
                    // three starts fail.
                    activity.startActivity(Intent(Settings.ACTION_PRIVACY_SETTINGS))
                    true
                } catch (t: Throwable) {
                    t.printStackTrace()
                    false
                }
            }
        }
    }

    // Installs a PKCS12 wrapped digital certificate in a Keystore.
    fun installPkcs12(pkcs12: ByteArray, name: String?, requestCode: Int?): Boolean {
        return try {
            val intent = KeyChain.createInstallIntent()

            intent.putExtra("PKCS12", pkcs12)

            // A null name leaves out the suggested name.
            name?.let { intent.putExtra("name", it) }

            // With a request code the outcome returns through the activity's onActivityResult;
            // without one the caller gets no result.
            if (requestCode != null) {
                activity.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivity(intent)
            }
            true
        } catch (t: Throwable) {
            // Any failure building or starting the intent becomes false.
            false
        }
    }
}
