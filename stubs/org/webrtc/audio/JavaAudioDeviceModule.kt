// Stand-in for WebRTC's audio device module (org.webrtc.audio), native code for Android devices
// whose library can't run here: a plain stand-in through which the example and the tests play the
// device's part, passing microphone and playback chunks of 16-bit little-endian PCM.
package org.webrtc.audio

class JavaAudioDeviceModule(private val microphoneCallback: SamplesReadyCallback) {
    @Volatile
    internal var outputCallback: SamplesReadyCallback? = null

    fun recordSamples(samples: AudioSamples) {
        microphoneCallback.onWebRtcAudioRecordSamplesReady(samples)
    }

    fun playSamples(samples: AudioSamples) {
        outputCallback?.onWebRtcAudioRecordSamplesReady(samples)
    }

    interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class AudioSamples(val channelCount: Int, val sampleRate: Int, val data: ByteArray)
}

object WebRtcAudioTrackUtils {
    @JvmStatic
    fun attachOutputCallback(
        callback: JavaAudioDeviceModule.SamplesReadyCallback,
        module: JavaAudioDeviceModule,
    ) {
        module.outputCallback = callback
    }

    @JvmStatic
    fun detachOutputCallback(module: JavaAudioDeviceModule) {
        module.outputCallback = null
    }
}
