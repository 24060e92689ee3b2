// The start: does Flutter's part and no more, under Robolectric as the Android host. It creates the
// plugin, attaches it to the engine and to an activity, passes one call of each channel method as the
// Dart side would and prints each reply. Run it with the README's start command.
package example

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import certificate.plugin.FenreToPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import keychain.ShadowKeyChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Flutter's activity: hands its results to the plugins' listeners. */
class HostActivity : Activity(), ActivityPluginBinding {
    private val listeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    override val activity: Activity get() = this

    override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.add(listener)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        listeners.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}

/** The reply to one call from the Dart side. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var text = "(no reply)"

    override fun success(result: Any?) {
        value = result
        text = "${shown(result)}"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorCode
        text = "error $errorCode"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    private fun shown(value: Any?): Any? = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.mapValues { shown(it.value) }
        else -> value
    }
}

/** Flutter's part: creates the plugin and attaches it to the engine and to the activity. */
class FlutterHost(secureDevice: Boolean = true) {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val messenger = BinaryMessenger()

    init {
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secureDevice)
        val plugin = FenreToPlugin()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        plugin.onAttachedToActivity(activity)
    }

    /** A call on "firma_fenreto" as the Dart side makes it; the main thread then runs the replies. */
    fun call(method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        messenger.send("firma_fenreto", MethodCall(method, arguments), reply)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}

fun credential(): ByteArray = FlutterHost::class.java.getResource("/credential.p12")!!.readBytes()

@RunWith(RobolectricTestRunner::class)
class FenreToExample {
    @Test
    fun run() {
        ShadowKeyChain.install(credential(), "secret")
        ShadowKeyChain.userPick = "ana"
        val host = FlutterHost()
        val shadowActivity = shadowOf(host.activity)

        println("selectDefaultCertificate -> ${host.call("selectDefaultCertificate").text}")
        println("getDefaultCertificate -> ${host.call("getDefaultCertificate").text}")
        val toSign = hashMapOf("dataToEncode" to "Hello".toByteArray(), "algorithm" to "SHA256withRSA")
        println("signWithDefaultCertificate -> ${host.call("signWithDefaultCertificate", toSign).text}")
        println("clearDefaultCertificate -> ${host.call("clearDefaultCertificate").text}")
        println("signWithDefaultCertificate -> ${host.call("signWithDefaultCertificate", toSign).text}")

        val added = host.call("addCertificate", hashMapOf("cert" to credential(), "alias" to "ana"))
        val installer = shadowActivity.nextStartedActivityForResult
        println("addCertificate -> started ${installer.intent.action} for ${installer.requestCode} " +
            "with ${installer.intent.extras?.keySet()?.toList()}, reply ${added.text}")
        shadowActivity.receiveResult(installer.intent, Activity.RESULT_OK, null)
        println("addCertificate, installer RESULT_OK -> ${added.text}")

        val deleted = host.call("deleteDefaultCertificate")
        println("deleteDefaultCertificate -> started ${shadowActivity.nextStartedActivity.action}, reply ${deleted.text}")
    }
}
