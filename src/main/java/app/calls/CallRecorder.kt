/*
 * Records a WebRTC call to a mono AAC .m4a file by mixing microphone and playback audio, and
 * lists, copies and deletes the saved recordings. wireAudioHooks must succeed before start: it
 * uses reflection to pull the sample interceptor and audio device module out of the flutter_webrtc
 * plugin. start opens the output and attaches two proxy callbacks. Local chunks are buffered in a
 * queue, and each remote chunk pulls the same number of buffered samples, mixes them, encodes them
 * and drains the encoder into a MediaMuxer. stop sends end of stream, then publishes or deletes
 * the file. Encoder and output state sit under lock, and the local-sample queue sits under
 * pendingLock.
 */
package app.calls

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.io.FileFilter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import org.webrtc.audio.JavaAudioDeviceModule
import org.webrtc.audio.WebRtcAudioTrackUtils

object CallRecorder {
    /**
     * Guards the encoder, muxer, output fields, counters and bufferInfo. The local-sample queue
     * has its own pendingLock, so enqueuing microphone chunks never waits for encoding.
     */
    private val lock = Any()

    /**
     * Read without the lock by isRecording and onSamplesReady on audio threads. stop clears it
     * before taking the lock, so new callbacks return early.
     */
    @Volatile
    private var recording = false

    /**
     * Wall-clock milliseconds, set only when start fully succeeds. Neither reset nor stop clears
     * it.
     */
    var recordingStartedAtMs = 0L
        private set

    private var outputUri: Uri? = null
    private var outputFile: File? = null
    private var outputPath: String? = null
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Stays -1 until the first INFO_OUTPUT_FORMAT_CHANGED adds the track.
     */
    private var audioTrackIndex = -1
    /**
     * Also decides what stop does: a session whose encoder never reported a format returns null
     * and its output is deleted instead of published.
     */
    private var muxerStarted = false
    /**
     * Stays 0 until the first remote chunk creates the encoder at that chunk's rate. Local chunks
     * queued before then keep their own rate.
     */
    private var sampleRate = 0
    /**
     * Mono samples handed to the encoder, used for presentation timestamps. At 48,000 Hz, 96,000
     * samples give 2,000,000 µs.
     */
    private var encodedSamples = 0L
    private val bufferInfo = MediaCodec.BufferInfo()

    private val pendingLock = Any()
    /**
     * FIFO of mono local chunks waiting to be mixed. pendingReadOffset is how much of the head
     * chunk has been consumed, and pendingSamples is the unread total across all chunks.
     */
    private val pendingQueue = ArrayDeque<ShortArray>()
    private var pendingReadOffset = 0
    private var pendingSamples = 0

    private var appContext: Context? = null

    /**
     * Both are set by wireAudioHooks, and both being non-null is what start and wireAudioHooks
     * treat as wired.
     */
    private var inputInterceptor: Any? = null
    private var audioDeviceModule: Any? = null

    /**
     * Reflected hook methods, cached once per wiring and reused by start and detachCallbacks.
     */
    private var samplesCallbackClass: Class<*>? = null
    private var attachCallbackMethod: Method? = null
    private var detachCallbackMethod: Method? = null
    private var attachOutputMethod: Method? = null
    private var detachOutputMethod: Method? = null

    private var localCallback: Any? = null
    private var remoteCallback: Any? = null

    /**
     * Getters for the audio-samples object, looked up lazily from the first delivered object's
     * class and reused for both local and remote chunks.
     */
    private var getDataMethod: Method? = null
    private var getSampleRateMethod: Method? = null
    private var getChannelCountMethod: Method? = null

    fun isRecording(): Boolean = recording

    // Reaches into the flutter_webrtc plugin via reflection to get the audio hooks.
    fun wireAudioHooks(engine: FlutterEngine): Boolean {
        // Already wired, so repeat calls do no reflection.
        if (inputInterceptor != null && audioDeviceModule != null) return true
        return try {
            // Walks plugin, then methodCallHandler, then getUserMediaImpl. Any missing link makes
            // the call return false.
            val plugin = engine.plugins.get(FlutterWebRTCPlugin::class.java)
                ?: return false
            val methodCallHandler = readField(plugin, "methodCallHandler")
                ?: return false
            val getUserMediaImpl = readField(methodCallHandler, "getUserMediaImpl")
                ?: return false
            inputInterceptor = readField(getUserMediaImpl, "inputSamplesInterceptor")
            audioDeviceModule = readField(getUserMediaImpl, "audioDeviceModule")

            if (inputInterceptor == null || audioDeviceModule == null) return false

            val cbClass = JavaAudioDeviceModule.SamplesReadyCallback::class.java
            samplesCallbackClass = cbClass
            // Int::class.javaObjectType makes the lookup match a java.lang.Integer parameter,
            // because getMethod needs the exact declared parameter types.
            attachCallbackMethod = inputInterceptor!!.javaClass.getMethod(
                "attachCallback", Int::class.javaObjectType, cbClass,
            )
            detachCallbackMethod = inputInterceptor!!.javaClass.getMethod(
                "detachCallback", Int::class.javaObjectType,
            )
            // These are static, so start and detachCallbacks invoke them with a null receiver.
            attachOutputMethod = WebRtcAudioTrackUtils::class.java.getMethod(
                "attachOutputCallback", cbClass, JavaAudioDeviceModule::class.java,
            )
            detachOutputMethod = WebRtcAudioTrackUtils::class.java.getMethod(
                "detachOutputCallback", JavaAudioDeviceModule::class.java,
            )
            true
        } catch (e: Throwable) {
            Log.w("CallRecorder", "wire failed: ${e.message}")
            inputInterceptor = null
            audioDeviceModule = null
            false
        }
    }

    /**
     * Returns the output path, or null if the hooks are not wired, the output cannot be opened or
     * attaching fails. A second call while recording just returns the current path.
     */
    fun start(context: Context, peerName: String): String? {
        synchronized(lock) {
            if (recording) return outputPath
            if (inputInterceptor == null || audioDeviceModule == null) return null
            appContext = context.applicationContext
            // Clears the previous session's counters, queue and output fields before openOutput
            // fills them again.
            reset()
            if (!openOutput(peerName)) {
                // With publish false, cleanup deletes any MediaStore entry already inserted and
                // releases a muxer that was created.
                cleanup(publish = false)
                return null
            }
            try {
                // The local proxy receives microphone samples through the interceptor, and the
                // remote proxy receives playback samples through the output hook.
                localCallback = createCallback(remote = false)
                remoteCallback = createCallback(remote = true)
                // The same callback id is used again when detaching.
                attachCallbackMethod!!.invoke(
                    inputInterceptor,
                    1835496035,
                    localCallback,
                )
                // Static call with a null receiver, tied to this audio device module.
                attachOutputMethod!!.invoke(null, remoteCallback, audioDeviceModule)
            } catch (e: Throwable) {
                Log.w("CallRecorder", "attach failed: ${e.message}")
                // Detaches whichever callbacks exist, so a half-finished attach is undone before
                // the output is discarded.
                detachCallbacks()
                cleanup(publish = false)
                return null
            }
            // Set only after both attaches succeed, so callbacks that fire earlier are dropped by
            // onSamplesReady.
            recording = true
            recordingStartedAtMs = System.currentTimeMillis()
            return outputPath
        }
    }

    /**
     * Clears the flag and detaches outside the lock, so audio callbacks stop adding work before
     * the lock is taken for the final drain.
     */
    fun stop(): String? {
        recording = false
        detachCallbacks()
        synchronized(lock) {
            // A path is returned only when the muxer started. Otherwise the output is deleted and
            // null is returned.
            val file = if (muxerStarted) outputPath else null
            try {
                val enc = encoder
                if (enc != null && muxerStarted) {
                    // Waits up to 10 ms for an input buffer to carry the end-of-stream flag. If
                    // none frees up, the drain is skipped and cleanup closes what was written.
                    val idx = enc.dequeueInputBuffer(10_000)
                    if (idx >= 0) {
                        // The end-of-stream timestamp continues right after the last queued
                        // sample.
                        val pts = if (sampleRate > 0) encodedSamples * 1_000_000L / sampleRate else 0L
                        enc.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        drainEncoder(endOfStream = true)
                    }
                }
            } catch (e: Throwable) {
                Log.w("CallRecorder", "drain-eos failed: ${e.message}")
            }
            // cleanup runs before reset because it still needs outputUri, outputFile and
            // muxerStarted.
            cleanup(publish = muxerStarted)
            reset()
            return file
        }
    }

    fun onSamplesReady(audioSamples: Any, remote: Boolean) {
        if (!recording) return
        // The cached getters are shared by both callbacks.
        if (getDataMethod == null) {
            val cls = audioSamples.javaClass
            getDataMethod = cls.getMethod("getData")
            getSampleRateMethod = cls.getMethod("getSampleRate")
            getChannelCountMethod = cls.getMethod("getChannelCount")
        }
        // A chunk whose data is not a ByteArray is ignored.
        val data = getDataMethod!!.invoke(audioSamples) as? ByteArray ?: return
        val rate = getSampleRateMethod!!.invoke(audioSamples) as Int
        val channels = getChannelCountMethod!!.invoke(audioSamples) as Int
        val mono = pcmBytesToShorts(data, channels)
        // Remote chunks drive encoding: each one is mixed with an equal count of buffered local
        // samples. Local chunks are only queued.
        if (remote) {
            mixAndEncode(mono, rate)
        } else {
            enqueuePendingAudio(mono, rate)
        }
    }

    // Mixes the buffered samples into this chunk and feeds the result to the encoder.
    private fun mixAndEncode(remote: ShortArray, rate: Int) {
        // The inner check runs only when the encoder is missing. If still recording, it creates
        // the encoder at this chunk's rate; otherwise it returns.
        synchronized(lock) {
            if (!recording || encoder == null) {
                if (!recording || encoder != null) return@synchronized
                if (!ensureEncoder(rate)) return@synchronized
            }
            // Starts zero-filled, so if the queue holds fewer samples than this chunk, the tail
            // has only remote audio.
            val local = ShortArray(remote.size)
            readPendingAudio(local)
            val pcm = ByteArray(remote.size * 2)
            for (i in remote.indices) {
                // Clamped to 16 bits: 30,000 + 10,000 = 40,000 becomes 32,767.
                val sum = (remote[i] + local[i]).coerceIn(
                    Short.MIN_VALUE.toInt(),
                    Short.MAX_VALUE.toInt(),
                )
                // Little-endian output: -2 (0xFFFE) is written as 0xFE then 0xFF.
                val o = i * 2
                pcm[o] = (sum and 0xFF).toByte()
                pcm[o + 1] = ((sum shr 8) and 0xFF).toByte()
            }
            // Input is non-blocking, so with no free input buffer this chunk is dropped. Draining
            // right after frees output buffers for the next chunk.
            queueEncoderInput(pcm)
            drainEncoder(endOfStream = false)
        }
    }

    // Buffers at most about two seconds of samples; the oldest chunks are dropped first.
    private fun enqueuePendingAudio(samples: ShortArray, rate: Int) {
        // Before the encoder exists, target is 0, so chunks are queued at their own rate.
        val target = sampleRate
        val prepared = if (target <= 0 || rate == target) samples else resampleAudio(samples, rate, target)
        synchronized(pendingLock) {
            // The cap is twice the rate, so 96,000 samples at 48,000 Hz or with the 48,000
            // fallback. Trimming happens before the add, so the total can pass the cap by one
            // chunk.
            val maxSamples = (if (target > 0) target else 48_000) * 2
            while (pendingSamples > maxSamples && pendingQueue.isNotEmpty()) {
                // Only the unread part of the head chunk is removed from the count.
                pendingSamples -= pendingQueue.peekFirst().size - pendingReadOffset
                pendingQueue.removeFirst()
                pendingReadOffset = 0
            }
            pendingQueue.addLast(prepared)
            pendingSamples += prepared.size
        }
    }

    /**
     * Copies across chunk boundaries. With 300 samples unread in a 480-sample head and a
     * 480-sample output, it copies 300, drops that chunk, then copies 180 from the next chunk and
     * leaves its offset at 180.
     */
    private fun readPendingAudio(output: ShortArray) {
        var outputOffset = 0
        synchronized(pendingLock) {
            while (outputOffset < output.size && pendingQueue.isNotEmpty()) {
                val chunk = pendingQueue.peekFirst()
                val available = chunk.size - pendingReadOffset
                val toCopy = minOf(available, output.size - outputOffset)
                System.arraycopy(chunk, pendingReadOffset, output, outputOffset, toCopy)
                outputOffset += toCopy
                pendingReadOffset += toCopy
                pendingSamples -= toCopy
                if (pendingReadOffset >= chunk.size) {
                    pendingQueue.removeFirst()
                    pendingReadOffset = 0
                }
            }
        }
    }

    private fun resampleAudio(input: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        if (fromRate == toRate || input.isEmpty()) return input
        // Nearest-sample picking with no filtering. 480 samples from 48,000 to 16,000 Hz give 160
        // outputs, output i taking input i×3. Going up from 16,000 repeats each input three times.
        // At least one sample is always produced.
        val outputSize = ((input.size.toLong() * toRate) / fromRate).toInt().coerceAtLeast(1)
        val output = ShortArray(outputSize)
        for (i in output.indices) {
            val source = ((i.toLong() * fromRate) / toRate).toInt().coerceIn(0, input.size - 1)
            output[i] = input[source]
        }
        return output
    }

    // Converts 16-bit little-endian PCM to mono by averaging the channels.
    private fun pcmBytesToShorts(data: ByteArray, channels: Int): ShortArray {
        // This counts 16-bit samples across all channels. Example: 1,920 stereo bytes is 960
        // samples, which makes 480 mono frames.
        val samples = data.size / 2
        // For mono, the high byte is not masked, so its sign carries into the result: bytes 0x00,
        // 0x80 give -32,768.
        if (channels <= 1) {
            val out = ShortArray(samples)
            for (i in 0 until samples) {
                val lo = data[i * 2].toInt() and 0xFF
                val hi = data[i * 2 + 1].toInt()
                out[i] = ((hi shl 8) or lo).toShort()
            }
            return out
        }
        // Any trailing samples that do not fill a whole frame are dropped.
        val outFrames = samples / channels
        val out = ShortArray(outFrames)
        for (i in 0 until outFrames) {
            var sum = 0
            for (c in 0 until channels) {
                val idx = (i * channels + c) * 2
                val lo = data[idx].toInt() and 0xFF
                val hi = data[idx + 1].toInt()
                // The channel sum is kept in an Int so it cannot overflow before dividing. Integer
                // division truncates toward zero: -3 over 2 channels gives -1.
                sum += ((hi shl 8) or lo).toShort()
            }
            out[i] = (sum / channels).toShort()
        }
        return out
    }

    /**
     * Mono AAC-LC at 64 kbps. sampleRate is set first because the timestamps in queueEncoderInput
     * and stop divide by it.
     */
    private fun ensureEncoder(rate: Int): Boolean {
        var enc: MediaCodec? = null
        return try {
            sampleRate = rate
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1)
            format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            )
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            encoder = enc
            true
        } catch (e: Throwable) {
            Log.w("CallRecorder", "ensureEncoder failed: ${e.message}")
            // Releases a half-built codec. encoder stays null, so the next remote chunk tries
            // again.
            try { enc?.release() } catch (_: Throwable) {}
            false
        }
    }

    private fun queueEncoderInput(pcm: ByteArray) {
        // Timestamps use encodedSamples before this chunk is added, so consecutive chunks line up
        // without gaps.
        val enc = encoder ?: return
        val idx = enc.dequeueInputBuffer(0)
        if (idx < 0) return
        val buffer = enc.getInputBuffer(idx) ?: return
        buffer.clear()
        buffer.put(pcm)
        val pts = if (sampleRate > 0) encodedSamples * 1_000_000L / sampleRate else 0L
        enc.queueInputBuffer(idx, 0, pcm.size, pts, 0)
        // Mono 16-bit, so two bytes make one sample.
        encodedSamples += pcm.size / 2L
    }

    private fun drainEncoder(endOfStream: Boolean) {
        val enc = encoder ?: return
        val mux = muxer ?: return
        while (true) {
            // During normal chunks the poll does not wait. At end of stream it waits up to 10 ms
            // per poll.
            val idx = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)
            when {
                // Normally returns when no output is ready. At end of stream it keeps polling
                // until a buffer carries the end-of-stream flag.
                idx == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // A MediaMuxer track can only be added from the encoder's reported format and
                    // before start, so this runs once per session.
                    if (!muxerStarted) {
                        audioTrackIndex = mux.addTrack(enc.outputFormat)
                        mux.start()
                        muxerStarted = true
                    }
                }
                idx >= 0 -> {
                    val buffer = enc.getOutputBuffer(idx)
                    // Codec-config buffers are skipped because the muxer already has that data
                    // from the output format. Empty buffers and anything before the muxer starts
                    // are released without being written.
                    if (buffer != null && muxerStarted &&
                        (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 &&
                        bufferInfo.size > 0
                    ) {
                        // Limits the buffer to exactly the encoded bytes reported in bufferInfo.
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        mux.writeSampleData(audioTrackIndex, buffer, bufferInfo)
                    }
                    enc.releaseOutputBuffer(idx, false)
                    if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                }
            }
        }
    }

    private fun openOutput(peerName: String): Boolean {
        val ctx = appContext ?: return false
        // Trims the name, uses "call" if empty, keeps only letters, digits, spaces, underscores
        // and hyphens, then takes at most 40 characters.
        val safeName = peerName.trim().ifEmpty { "call" }
            .replace(Regex("[^\\p{L}\\p{Nd} _-]"), "")
            .take(40)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        // The second fallback covers names that became empty after stripping: "  !!! " ends up as
        // call_call_<stamp>.m4a.
        val fileName = "call_${safeName.ifEmpty { "call" }}_$stamp.m4a"
        return try {
            // On Q and later the file is a MediaStore entry under Music, inserted as pending and
            // made visible only when cleanup publishes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
                    put(
                        MediaStore.Audio.Media.RELATIVE_PATH,
                        "${Environment.DIRECTORY_MUSIC}/MyGram Calls",
                    )
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver.insert(
                    MediaStore.Audio.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY,
                    ),
                    values,
                ) ?: return false
                // Set before opening, so a failure below still lets cleanup() delete the entry.
                outputUri = uri
                // pfd.use closes the descriptor after the muxer is constructed from it.
                val pfd = ctx.contentResolver.openFileDescriptor(uri, "w") ?: return false
                pfd.use {
                    muxer = MediaMuxer(pfd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                }
                // On Q and later this is a display path relative to shared storage, not an
                // absolute path.
                outputPath = "Music/MyGram Calls/$fileName"
            } else {
                // Before Q the file goes to the app-specific Music directory, and outputFile is
                // kept so cleanup can delete it.
                val dir = File(
                    ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    "MyGram Calls",
                ).apply { mkdirs() }
                val file = File(dir, fileName)
                muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                outputFile = file
                outputPath = file.absolutePath
            }
            true
        } catch (e: Throwable) {
            Log.w("CallRecorder", "openOutput failed: ${e.message}")
            false
        }
    }

    // Builds a SamplesReadyCallback proxy that forwards samples to onSamplesReady.
    private fun createCallback(remote: Boolean): Any {
        // Needs wireAudioHooks to have set the callback interface.
        val clazz = samplesCallbackClass!!
        // Forwards the first argument of the sample callback and swallows any error, so nothing is
        // thrown back into the audio thread. Object methods get fixed answers so the proxy can be
        // hashed and printed.
        val handler = InvocationHandler { _, method, args ->
            when (method.name) {
                "onWebRtcAudioRecordSamplesReady" -> {
                    if (!args.isNullOrEmpty()) {
                        args[0]?.let { samples ->
                            try {
                                onSamplesReady(samples, remote)
                            } catch (_: Throwable) {}
                        }
                    }
                    // The callback method returns nothing, so the proxy returns null.
                    null
                }
                "hashCode" -> (if (remote) 1 else 0) xor System.identityHashCode(remoteCallback)
                "toString" -> "CallRecorderCb(remote=$remote)"
                "equals" -> false
                else -> null
            }
        }
        return Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz), handler)
    }

    private fun detachCallbacks() {
        // Each detach has its own try so one failure does not skip the other. The interceptor
        // detach uses the same id as the attach.
        try {
            if (localCallback != null) {
                detachCallbackMethod?.invoke(inputInterceptor, 1835496035)
            }
        } catch (_: Throwable) {}
        try {
            if (remoteCallback != null) {
                detachOutputMethod?.invoke(null, audioDeviceModule)
            }
        } catch (_: Throwable) {}
        // Cleared even if detaching threw, so a later start creates fresh proxies.
        localCallback = null
        remoteCallback = null
    }

    private fun cleanup(publish: Boolean) {
        // The encoder is stopped before the muxer. The muxer is stopped only if it started,
        // because stopping an unstarted MediaMuxer throws.
        try { encoder?.stop() } catch (_: Throwable) {}
        try { encoder?.release() } catch (_: Throwable) {}
        encoder = null
        try { if (muxerStarted) muxer?.stop() } catch (_: Throwable) {}
        try { muxer?.release() } catch (_: Throwable) {}
        muxer = null
        val ctx = appContext
        val uri = outputUri
        // A MediaStore entry is published by clearing IS_PENDING, or its row is deleted when the
        // recording is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null && ctx != null) {
            try {
                if (publish) {
                    val values = ContentValues().apply {
                        put(MediaStore.Audio.Media.IS_PENDING, 0)
                    }
                    ctx.contentResolver.update(uri, values, null, null)
                } else {
                    ctx.contentResolver.delete(uri, null, null)
                }
            } catch (_: Throwable) {}
        } else if (!publish) {
            try { outputFile?.delete() } catch (_: Throwable) {}
        }
    }

    private fun reset() {
        // Leaves recordingStartedAtMs and the cached reflection handles untouched.
        muxerStarted = false
        audioTrackIndex = -1
        sampleRate = 0
        encodedSamples = 0
        outputUri = null
        outputFile = null
        outputPath = null
        synchronized(pendingLock) {
            pendingQueue.clear()
            pendingReadOffset = 0
            pendingSamples = 0
        }
    }

    // Reads a field by name, also looking in the superclasses.
    private fun readField(target: Any, name: String): Any? {
        return try {
            // getDeclaredField sees only the runtime class's own fields, so the fallback walks up
            // through the superclasses.
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
        } catch (e: Throwable) {
            var checkClass: Class<*>? = target.javaClass.superclass
            while (checkClass != null) {
                try {
                    return checkClass.getDeclaredField(name)
                        .apply { isAccessible = true }
                        .get(target)
                } catch (_: NoSuchFieldException) {
                    checkClass = checkClass.superclass
                }
            }
            Log.w("CallRecorder", "field $name not found: ${e.message}")
            null
        }
    }

    /**
     * Each map's uri is a content URI string on Q and later and an absolute path before Q, which
     * is what prepareFile and deleteRecording branch on. A failure partway through returns the
     * entries gathered so far.
     */
    fun listRecordings(context: Context): List<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                )
                val projection = arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.DURATION,
                )
                // Matches any relative path containing the recordings folder name, newest first.
                val selection = "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
                val args = arrayOf("%MyGram Calls%")
                context.contentResolver.query(
                    collection, projection, selection, args,
                    "${MediaStore.Audio.Media.DATE_ADDED} DESC",
                )?.use { c ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                    val sizeCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                    val dateCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                    val durCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                    while (c.moveToNext()) {
                        val id = c.getLong(idCol)
                        val uri = MediaStore.Audio.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY, id,
                        )
                        result.add(
                            hashMapOf(
                                "uri" to uri.toString(),
                                "name" to (c.getString(nameCol) ?: ""),
                                "sizeBytes" to c.getLong(sizeCol),
                                "dateMs" to c.getLong(dateCol) * 1000L,
                                "durationMs" to if (c.isNull(durCol)) 0L else c.getLong(durCol),
                            ),
                        )
                    }
                }
            } else {
                val dir = File(
                    context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                    "MyGram Calls",
                )
                // Before Q, only regular .m4a files in the app directory are listed, newest
                // modified first, with their duration read from the file.
                val files = dir.listFiles(FileFilter { isM4aFile(it) })
                (files ?: emptyArray()).sortedByDescending { it.lastModified() }.forEach { f ->
                    result.add(
                        hashMapOf(
                            "uri" to f.absolutePath,
                            "name" to f.name,
                            "sizeBytes" to f.length(),
                            "dateMs" to f.lastModified(),
                            "durationMs" to getDurationMs(f.absolutePath),
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            Log.w("CallRecorder", "list failed: ${e.message}")
        }
        return result
    }

    private fun isM4aFile(f: File): Boolean {
        return f.isFile && f.name.endsWith(".m4a")
    }

    /**
     * Returns 0 when the file cannot be read or has no numeric duration.
     */
    private fun getDurationMs(path: String): Long {
        var r: MediaMetadataRetriever? = null
        return try {
            r = MediaMetadataRetriever()
            r.setDataSource(path)
            val ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L
            r.release()
            ms
        } catch (_: Throwable) {
            try { r?.release() } catch (_: Throwable) {}
            0L
        }
    }

    // Copies a content:// recording into the cache so it can be read by path.
    fun prepareFile(context: Context, uriOrPath: String): String? {
        // Plain paths are already readable, so they come back unchanged.
        if (!uriOrPath.startsWith("content://")) return uriOrPath
        return try {
            val cacheDir = File(context.cacheDir, "call_recordings").apply { mkdirs() }
            // The cached copy is named after the entry's display name, or recording.m4a when none
            // is found. An earlier copy with the same name is overwritten.
            val displayName = queryDisplayName(context, Uri.parse(uriOrPath)) ?: "recording.m4a"
            val target = File(cacheDir, displayName)
            context.contentResolver.openInputStream(Uri.parse(uriOrPath))?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            target.absolutePath
        } catch (e: Throwable) {
            Log.w("CallRecorder", "prepare failed: ${e.message}")
            null
        }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Content URIs count as deleted only if at least one row was removed. Paths use File.delete.
     */
    fun deleteRecording(context: Context, uriOrPath: String): Boolean {
        return try {
            if (uriOrPath.startsWith("content://")) {
                context.contentResolver.delete(Uri.parse(uriOrPath), null, null) > 0
            } else {
                File(uriOrPath).delete()
            }
        } catch (e: Throwable) {
            Log.w("CallRecorder", "delete failed: ${e.message}")
            false
        }
    }
}
