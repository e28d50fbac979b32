package app.calls

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// A class of its own: once CallRecorder has wired the hooks, it keeps them for the process.
@RunWith(RobolectricTestRunner::class)
class WebRtcHooksTest {
    @Test
    fun startRepliesNullWithoutWebRtcPlugin() {
        val engine = FlutterEngine(automaticallyRegisterPlugins = false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().configureFlutterEngine(engine)
        val reply = engine.dartExecutor.binaryMessenger
            .send("app.calls/recorder", MethodCall("start", mapOf("peerName" to "Ann")))
        val replied = listOf(reply.result, reply.errorCode, reply.notImplemented)
        assertEquals(listOf(null, null, false), replied)
        assertFalse(CallRecorder.wireAudioHooks(engine))
    }
}
