// Stand-in for Flutter's embedding: only the members this plugin and its example call.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/** Handed in by the host: its activity, and the listeners of that activity's results. */
interface ActivityPluginBinding {
    val activity: Activity

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener)
}
