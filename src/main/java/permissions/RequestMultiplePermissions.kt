/*
 * Asks for several runtime permissions at once and yields a map from each permission to whether it
 * was granted. getSynchronousResult answers without launching anything when the input is empty or
 * every permission is already granted. Otherwise the intent from buildIntent is launched, and
 * parseResult reads the names and grant codes from the returned intent's two extras.
 */
package permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return buildIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        // An empty request returns an empty map at once, and nothing is launched.
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        val allGranted = input.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
            return SynchronousResult(input.associateBy({ it }, { true }))
        }
        // Null tells the caller to launch the intent, because at least one permission is not yet
        // granted.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A non-OK result, a missing intent or either missing extra each gives an empty map, not a
        // map of false values.
        if (resultCode != Activity.RESULT_OK)
            return emptyMap()

        if (intent == null)
            return emptyMap()

        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
            ?: return emptyMap()
        if (permissions == null)
            return emptyMap()
        // zip pairs names and results by position and stops at the shorter array. For example,
        // ["A","B"] with [GRANTED, DENIED] gives {A=true, B=false}, and duplicate names keep the
        // last value.
        return permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        fun buildIntent(input: Array<String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)
        }
    }
}
