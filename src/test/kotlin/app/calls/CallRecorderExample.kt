package app.calls

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples

// The start command's example, not a test: the host launches MainActivity, the Dart side records a
// call through the recorder channel while the device plays a tone and hears one, then lists,
// prepares and deletes the recording. Run with: mvn -B test -Dtest=CallRecorderExample -DpeerName=…
@RunWith(RobolectricTestRunner::class)
class CallRecorderExample {
    @Test
    fun run() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        fun send(method: String, vararg args: Pair<String, Any?>): Any? {
            val reply = engine.dartExecutor.binaryMessenger
                .send("app.calls/recorder", MethodCall(method, mapOf(*args)))
            println("$method -> ${reply.result ?: reply.errorCode}")
            return reply.result
        }

        send("start", "peerName" to System.getProperty("peerName", "Ann Lee"))
        val plugin = engine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin
        val device = plugin.methodCallHandler.getUserMediaImpl.audioDeviceModule
        // Ten 5 ms chunks at 48 kHz of 16-bit little-endian PCM: a 1 kHz square wave from the
        // microphone and a quieter one from the other side.
        val tone = { level: Int ->
            ByteArray(480) { (if (it % 2 == 0) 0 else if (it % 96 < 48) level else -level).toByte() }
        }
        repeat(10) {
            device.recordSamples(AudioSamples(1, 48_000, tone(32)))
            device.playSamples(AudioSamples(1, 48_000, tone(16)))
        }
        send("stop")
        @Suppress("UNCHECKED_CAST")
        val recordings = send("listRecordings") as List<Map<String, Any?>>
        val uri = recordings.first()["uri"]
        send("prepareFile", "uri" to uri)
        send("deleteRecording", "uri" to uri)
    }
}
