/*
 * Checks, under Robolectric's application context, a permissions request contract and a flow
 * emitter from the library. It covers when the contract answers at once without starting anything,
 * how it turns a returned intent into a map of grants, and that the emitter passes a value on to a
 * collector. The contract and the context are the only shared fields; each test builds its own
 * inputs.
 */
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager
import app.flow.FlowEmitters
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import permissions.RequestMultiplePermissions

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    private val contract = RequestMultiplePermissions()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun permissionsAreAnsweredAtOnceOnlyWhenNoneIsMissing() {
        // With no permission asked, the answer is an empty map at once. With CAMERA not granted
        // there is no immediate answer (null). Once CAMERA is granted, the answer is CAMERA to
        // true. Adding the ungranted RECORD_AUDIO gives null again, so one missing permission is
        // enough to withhold the answer.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(context, arrayOf())!!.value)
        assertNull(contract.getSynchronousResult(context, arrayOf(CAMERA)))
        shadowOf(context).grantPermissions(CAMERA)
        assertEquals(mapOf(CAMERA to true), contract.getSynchronousResult(context, arrayOf(CAMERA))!!.value)
        assertNull(contract.getSynchronousResult(context, arrayOf(CAMERA, RECORD_AUDIO)))
    }

    @Test
    fun permissionResultBecomesAMapOfGrants() {
        val intent = contract.createIntent(context, arrayOf(CAMERA, RECORD_AUDIO))
        assertEquals(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS, intent.action)
        // Grant results are paired by position with the requested names. GRANTED maps CAMERA to
        // true and DENIED maps RECORD_AUDIO to false.
        intent.putExtra(
            RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        assertEquals(mapOf(CAMERA to true, RECORD_AUDIO to false), contract.parseResult(Activity.RESULT_OK, intent))
        // A RESULT_CANCELED reply gives an empty map even though the intent still carries grant
        // results.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, intent))
    }

    @Test
    fun emitterDeliversTheValueToTheCollector() {
        val collected = mutableListOf<Any?>()
        val collector = FlowCollector<Any?> { collected.add(it) }
        // The emitter is called directly with a continuation that does nothing, and the list is
        // checked right after the call returns.
        FlowEmitters.getEmitter()(collector, "value", Continuation(EmptyCoroutineContext) {})
        assertEquals(listOf("value"), collected)
    }
}
