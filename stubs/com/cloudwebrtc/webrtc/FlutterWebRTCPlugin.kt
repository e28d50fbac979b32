// Stand-in for the flutter_webrtc plugin, a pub package that no registry here serves: a small
// working replacement holding what CallRecorder.wireAudioHooks reads by reflection, the microphone
// interceptor and the audio device module whose microphone feeds it.
package com.cloudwebrtc.webrtc

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.audio.JavaAudioDeviceModule

class FlutterWebRTCPlugin {
    val methodCallHandler = MethodCallHandlerImpl()
}

class MethodCallHandlerImpl {
    val getUserMediaImpl = GetUserMediaImpl()
}

class GetUserMediaImpl {
    val inputSamplesInterceptor = AudioSamplesInterceptor()
    val audioDeviceModule = JavaAudioDeviceModule(inputSamplesInterceptor)
}

// Hands every microphone chunk to each attached callback. Callbacks are kept by id, and the audio
// thread reads them while a call attaches or detaches one.
class AudioSamplesInterceptor : JavaAudioDeviceModule.SamplesReadyCallback {
    private val callbacks = ConcurrentHashMap<Int, JavaAudioDeviceModule.SamplesReadyCallback>()

    fun attachCallback(id: Int?, callback: JavaAudioDeviceModule.SamplesReadyCallback) {
        callbacks[id!!] = callback
    }

    fun detachCallback(id: Int?) {
        callbacks.remove(id)
    }

    override fun onWebRtcAudioRecordSamplesReady(samples: JavaAudioDeviceModule.AudioSamples) {
        for (callback in callbacks.values) callback.onWebRtcAudioRecordSamplesReady(samples)
    }
}
