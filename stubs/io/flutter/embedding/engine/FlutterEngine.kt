// Stand-in for Flutter's engine (io.flutter.embedding.engine.FlutterEngine), which no registry here
// serves: a plain stand-in with only what the project calls, its plugin registry and the messenger
// that the Dart side's calls come through.
package io.flutter.embedding.engine

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(automaticallyRegisterPlugins: Boolean = true) {
    val plugins = PluginRegistry()
    val dartExecutor = DartExecutor()

    init {
        // The app's one plugin, registered as Flutter's generated plugin registrant does.
        if (automaticallyRegisterPlugins) plugins.add(FlutterWebRTCPlugin())
    }

    class PluginRegistry {
        private val plugins = HashMap<Class<*>, Any>()

        fun add(plugin: Any) {
            plugins[plugin.javaClass] = plugin
        }

        fun get(pluginClass: Class<*>): Any? = plugins[pluginClass]
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
