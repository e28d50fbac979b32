package app.calls

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.view.Surface
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
class CallRecorderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = setSdk(sdk)

    @Test
    fun recordsPlaybackMixedWithMicrophone() {
        setSdk(28)
        val path = start("Ann Lee")!!
        assertTrue(path, Regex(".*/Music/MyGram Calls/call_Ann Lee_\\d{8}_\\d{4}\\.m4a").matches(path))
        assertEquals(true, call("isRecording"))
        assertTrue(call("recordingStartedAtMs") as Long > 0)
        assertEquals(path, start("Bob"))
        mic(48_000, 1, 100, -200)
        play(48_000, 1_000, 2_000)
        assertEquals(path, call("stop"))
        assertEquals(false, call("isRecording"))
        assertEquals(listOf(1_100, 1_800), samplesOf(File(path)))
    }

    @Test
    @Config(shadows = [ReleaseCountingCodec::class])
    fun encoderThatFailsToConfigureIsReleased() {
        val rejecting = object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) =
                throw IllegalArgumentException("rate")
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(512, 512, rejecting))
        start("Ann")
        play(48_000, 1)
        play(48_000, 1)
        assertNull(call("stop"))
        assertEquals(2, ReleaseCountingCodec.released)
    }

    @Test
    fun microphoneIsAveragedResampledClampedAndMixed() {
        setSdk(28)
        val path = start("Ann")!!
        play(8_000, 0)
        // Stereo at 16 kHz: averaged to 200, 9, 30000, 0, -30000, 0, then every other one kept.
        mic(16_000, 2, 100, 300, 9, 9, 30_000, 30_000, 0, 0, -30_000, -30_000, 0, 0)
        // The last playback sample finds no microphone sample left and mixes with silence.
        play(8_000, 1, 10_000, -10_000, 7)
        call("stop")
        assertEquals(listOf(0, 201, 32_767, -32_768, 7), samplesOf(File(path)))
    }

    @Test
    fun microphoneBufferDropsOldestBeyondTwoSeconds() {
        setSdk(28)
        val path = start("Ann")!!
        play(8_000, 0)
        // Two seconds at 8 kHz are 16,000 samples: the fourth chunk trims the first.
        for (value in 1..4) mic(8_000, 1, *IntArray(8_000) { value })
        play(8_000, 0)
        call("stop")
        assertEquals(listOf(0, 2), samplesOf(File(path)))
    }

    @Test
    fun stopWithoutPlaybackLeavesNothing() {
        start("Ann")
        assertNull(call("stop"))
        assertEquals(emptyList<Any>(), call("listRecordings"))
        setSdk(28)
        val path = start("Ann")!!
        assertNull(call("stop"))
        assertFalse(File(path).exists())
    }

    @Test
    fun peerNameIsCleanedForTheFileName() {
        for ((peer, name) in listOf(
            " José_9-x <b>! " to "José_9-x b",
            "#" + "y".repeat(45) to "y".repeat(40),
            "   " to "call",
            "?!" to "call",
        )) {
            assertTrue(peer, start(peer)!!.startsWith("Music/MyGram Calls/call_${name}_"))
            call("stop")
        }
    }

    @Test
    fun listsRecordings() {
        record("Ann")
        record("Bob")
        val listed = recordings()
        assertEquals(2, listed.size)
        for (peer in listOf("Ann", "Bob")) {
            val entry = listed.single { (it["name"] as String).startsWith("call_${peer}_") }
            assertTrue((entry["uri"] as String).startsWith("content://media/"))
            assertTrue(entry["dateMs"] as Long > 0)
        }
        setSdk(28)
        val older = File(record("Ann")).apply { setLastModified(1_000_000) }
        val newer = File(record("Bob")).apply { setLastModified(2_000_000) }
        File(older.parentFile, "notes.txt").writeText("not a recording")
        assertEquals(listOf(newer.path, older.path), recordings().map { it["uri"] })
        older.setLastModified(3_000_000)
        assertEquals(listOf(older.path, newer.path), recordings().map { it["uri"] })
    }

    @Test
    fun preparesContentRecordingAsCachedFile() {
        record("Ann")
        val uri = recordings().single()["uri"] as String
        activity.contentResolver.openOutputStream(Uri.parse(uri))!!.use { it.write(byteArrayOf(1, 2, 3)) }
        val path = call("prepareFile", "uri" to uri) as String
        assertTrue(path.startsWith(activity.cacheDir.path))
        assertEquals(listOf<Byte>(1, 2, 3), File(path).readBytes().toList())
        assertEquals("/sdcard/a.m4a", call("prepareFile", "uri" to "/sdcard/a.m4a"))
    }

    @Test
    fun deletesRecording() {
        record("Ann")
        val uri = recordings().single()["uri"]
        assertEquals(true, call("deleteRecording", "uri" to uri))
        assertEquals(emptyList<Any>(), recordings())
        assertEquals(false, call("deleteRecording", "uri" to uri))
        setSdk(28)
        val path = record("Ann")
        assertEquals(true, call("deleteRecording", "uri" to path))
        assertFalse(File(path).exists())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(send("pause").notImplemented)
    }

    private fun send(method: String, vararg args: Pair<String, Any?>) =
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("app.calls/recorder", MethodCall(method, mapOf(*args)))

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        val reply = send(method, *args)
        assertNull(reply.errorCode)
        assertFalse(reply.notImplemented)
        return reply.result
    }

    private fun start(peerName: String): String? {
        val path = call("start", "peerName" to peerName) as String?
        if (device == null) {
            val plugin = activity.flutterEngine!!.plugins.get(FlutterWebRTCPlugin::class.java)
            device = (plugin as FlutterWebRTCPlugin).methodCallHandler.getUserMediaImpl.audioDeviceModule
        }
        return path
    }

    private fun record(peerName: String): String {
        val path = start(peerName)!!
        play(48_000, 1)
        assertNotEquals(null, call("stop"))
        return path
    }

    @Suppress("UNCHECKED_CAST")
    private fun recordings() = call("listRecordings") as List<Map<String, Any?>>

    private fun mic(rate: Int, channels: Int, vararg samples: Int) =
        device!!.recordSamples(JavaAudioDeviceModule.AudioSamples(channels, rate, pcm(samples)))

    private fun play(rate: Int, vararg samples: Int) =
        device!!.playSamples(JavaAudioDeviceModule.AudioSamples(1, rate, pcm(samples)))

    private fun pcm(samples: IntArray) =
        ByteArray(samples.size * 2) { (samples[it / 2] shr (it % 2 * 8)).toByte() }

    private fun samplesOf(file: File): List<Int> {
        val bytes = file.readBytes()
        return List(bytes.size / 2) {
            (bytes[it * 2].toInt() and 0xFF or (bytes[it * 2 + 1].toInt() shl 8)).toShort().toInt()
        }
    }

    private fun setSdk(value: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", value)

    @Implements(MediaCodec::class)
    class ReleaseCountingCodec : ShadowMediaCodec() {
        @Implementation
        protected fun native_release() {
            released++
        }

        companion object {
            var released = 0
        }
    }

    companion object {
        // CallRecorder keeps the hooks of the first engine that wired them for the whole process,
        // so the device's part is played through that engine's audio device module in every test.
        private var device: JavaAudioDeviceModule? = null
    }
}
