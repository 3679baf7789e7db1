/*
 * Serves the talvodor_media method channel. Each call's arguments are read on the platform thread,
 * and most work is then queued on one worker thread, so queued tasks run one at a time in arrival
 * order. An encoder session runs in order: start returns an id, frame is called once per picture,
 * and finish or cancel ends it. The encoders map is shared between threads and is guarded by lock,
 * together with the closed flag. close stops accepting calls, cancels exports and releases every
 * encoder still registered.
 */
package com.talvodor.talvodor

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

// Media processing over the "talvodor_media" channel: H.264 transcode (Transformer),
// poster extraction (MediaMetadataRetriever), probe, and a streaming RGBA->YUV420
// frame encoder. Heavy work runs off the platform thread on [worker]; results are
// posted back on [main] via the [MethodResultWrapper].
class CardMedia(val context: Context, messenger: io.flutter.plugin.common.BinaryMessenger) :
    MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "talvodor_media")
    /**
     * A single thread means codec and muxer calls for all encoders never run at the same time, and
     * each encoder's frames are processed in the order they were sent.
     */
    val worker = Executors.newSingleThreadExecutor()
    val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Maps the ids handed out by start to live encoders. The worker writes to it and the platform
     * thread reads it, so every access goes through lock.
     */
    val encoders = HashMap<Int, FrameEncoder>()
    /**
     * Holds exports that are still running so that close can cancel them. Each one is removed when
     * its listener reports completion or an error.
     */
    val transformers = HashSet<Transformer>()
    /**
     * Only read and incremented on the platform thread inside onMethodCall, so ids come out in
     * call order starting at 1.
     */
    var nextId = 1
    val lock = Any()
    /**
     * Volatile because the worker reads it inside the start task, after close may have set it on
     * another thread.
     */
    @Volatile var closed = false

    init {
        channel.setMethodCallHandler(this)
    }

    /**
     * The block's return value becomes the Dart-side result. An Exception becomes a "media" error
     * carrying its message. Both replies are posted to the main looper rather than sent from the
     * worker.
     */
    fun background(res: MethodResultWrapper, block: () -> Any?) {
        worker.execute {
            try {
                val value = block()
                main.post { res.success(value) }
            } catch (e: Exception) {
                main.post { res.error("media", e.message ?: e.toString(), null) }
            }
        }
    }

    // Cancels running transformers and releases all encoders. Idempotent.
    fun close() {
        // Makes repeated calls return at once.
        if (closed) return
        closed = true
        channel.setMethodCallHandler(null)
        for (t in transformers) {
            try { t.cancel() } catch (_: Throwable) {}
        }
        transformers.clear()
        val snapshot: ArrayList<FrameEncoder>
        synchronized(lock) {
            snapshot = ArrayList(encoders.values)
            encoders.clear()
        }
        // Release is queued behind any pending frame or finish tasks, so a conversion already in
        // progress completes before its encoder is released.
        worker.execute {
            for (e in snapshot) {
                try { e.release() } catch (_: Throwable) {}
            }
        }
        // shutdown rejects new tasks but still runs the ones already queued, including the release
        // task above.
        worker.shutdown()
    }

    override fun onMethodCall(call: MethodCall, raw: MethodChannel.Result) {
        // Replies go through the wrapper, which posts them to the main looper.
        val result = MethodResultWrapper(raw)
        if (closed) {
            result.error("media", "closed", null)
            return
        }
        when (call.method) {
            "transcode" -> {
                val input = call.argument<String>("input")!!
                val output = call.argument<String>("output")!!
                val maxMs = call.argument<Number>("maxMs")!!.toLong()
                val width = call.argument<Number>("width")!!.toInt()
                val height = call.argument<Number>("height")!!.toInt()

                // With maxMs = 15000, only the first 15 seconds of the input are exported.
                val mediaItem = MediaItem.Builder()
                    .setUri(Uri.fromFile(File(input)))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder().setEndPositionMs(maxMs).build(),
                    )
                    .build()
                // The output has no audio track, and every frame is presented at width×height.
                val editedItem = EditedMediaItem.Builder(mediaItem)
                    .setRemoveAudio(true)
                    .setEffects(
                        Effects(
                            emptyList(),
                            listOf(Presentation.createForWidthAndHeight(width, height)),
                        ),
                    )
                    .build()

                // Declared first so the listener can refer to it.
                lateinit var transformer: Transformer
                transformer =
                    Transformer.Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .addListener(
                            object : Transformer.Listener {
                                // The Dart side receives the output path it passed in as the
                                // success value.
                                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                    transformers.remove(transformer)
                                    result.success(output)
                                }

                                override fun onError(
                                    composition: Composition,
                                    exportResult: ExportResult,
                                    exportException: ExportException,
                                ) {
                                    transformers.remove(transformer)
                                    result.error("media", exportException.message ?: exportException.toString(), null)
                                }
                            },
                        )
                        .build()
                // Registered before start so that a close during the export can cancel it.
                transformers.add(transformer)
                transformer.start(editedItem, output)
            }

            "poster" -> {
                val path = call.argument<String>("path")!!
                val out = call.argument<String>("out")!!
                background(result) {
                    val r = MediaMetadataRetriever()
                    try {
                        r.setDataSource(path)
                        // Takes the sync frame closest to time 0. If no frame can be decoded, the
                        // call returns false and no file is written.
                        val bmp = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?: return@background false
                        // use closes the stream even when compress throws, and finally always
                        // releases the retriever.
                        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        bmp.recycle()
                        true
                    } finally {
                        r.release()
                    }
                }
            }

            "start" -> {
                val out = call.argument<String>("path")!!
                val width = call.argument<Number>("width")!!.toInt()
                val height = call.argument<Number>("height")!!.toInt()
                val fps = call.argument<Number>("fps")!!.toInt()
                // The id is taken before the worker runs, so a start that fails still uses up its
                // number, and that number is never reissued.
                val id = nextId++
                background(result) {
                    val enc = FrameEncoder(width, height, fps, out)
                    // Publish under the lock AND re-check shutdown: if close() ran
                    // during construction it already drained; registering after that
                    // would leak the native MediaCodec/Muxer.
                    synchronized(lock) {
                        if (closed) {
                            try { enc.release() } catch (_: Throwable) {}
                            throw IllegalStateException("closed")
                        }
                        encoders[id] = enc
                    }
                    id
                }
            }

            "frame" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // A missing id returns an error straight away, without queuing any work.
                val enc = synchronized(lock) { encoders[id] }
                if (enc == null) {
                    result.error("encoder", "unknown encoder", null)
                    return
                }
                val rgba = call.argument<ByteArray>("rgba")!!
                val stride = call.argument<Number>("stride")!!.toInt()
                val ptsUs = call.argument<Number>("pts")!!.toLong()
                background(result) {
                    val w = enc.width
                    val h = enc.height
                    val index = enc.dequeueInput()
                    val codec = enc.codec
                    // If no ByteBuffer is available, the size falls back to one I420 frame, for
                    // example 640×480 gives 460800 bytes.
                    val capacity = codec.getInputBuffer(index)?.capacity() ?: (w * h * 3 / 2)
                    // Surface a missing input image as an error.
                    val image = codec.getInputImage(index) ?: error("no input image")
                    image.use { img ->
                        val planes = img.planes
                        val y = planes[0]
                        val u = planes[1]
                        val v = planes[2]
                        // BT.601 limited-range. Each source row is [stride] bytes long;
                        // index by that stride, not by width.
                        val yb = y.buffer
                        for (row in 0 until h) {
                            var base = row * stride
                            val dst = row * y.rowStride
                            for (col in 0 until w) {
                                val r = rgba[base].toInt() and 0xFF
                                val g = rgba[base + 1].toInt() and 0xFF
                                val b = rgba[base + 2].toInt() and 0xFF
                                // Infix shr binds more loosely than +, so the +128 rounding term
                                // is part of the shifted sum. White (255,255,255) gives 56228 shr
                                // 8 = 219, plus 16 = 235. Black gives 16.
                                val yy = (66 * r + 129 * g + 25 * b + 128 shr 8) + 16
                                yb.put(dst + col * y.pixelStride, yy.toByte())
                                // Steps 4 bytes per pixel and skips alpha, so each row must hold
                                // at least w*4 bytes of the stride.
                                base += 4
                            }
                        }
                        // U/V from the 2x2 average; source rows advance by stride.
                        val ub = u.buffer
                        val vb = v.buffer
                        // Chroma has half resolution in each direction. With an odd width or
                        // height, the last column or row affects luma only.
                        for (row in 0 until h / 2) {
                            for (col in 0 until w / 2) {
                                // Top-left byte of the 2x2 block. With stride = 2560, row 1 and
                                // col 2 give 5120 + 16 = 5136, which is pixel (4,2).
                                val i00 = (row * 2 * stride) + col * 8
                                var r = 0; var g = 0; var b = 0
                                for (dy in 0..1) {
                                    var o = i00 + dy * stride
                                    for (dx in 0..1) {
                                        r += rgba[o].toInt() and 0xFF
                                        g += rgba[o + 1].toInt() and 0xFF
                                        b += rgba[o + 2].toInt() and 0xFF
                                        o += 4
                                    }
                                }
                                // Integer division truncates the sum of four samples, for example
                                // 1021 / 4 = 255.
                                r /= 4; g /= 4; b /= 4
                                // Grey inputs, where r = g = b, cancel to 0 before the offset, so
                                // both U and V come out as 128.
                                val uu = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                                val vv = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                                ub.put(row * u.rowStride + col * u.pixelStride, uu.toByte())
                                vb.put(row * v.rowStride + col * v.pixelStride, vv.toByte())
                            }
                        }
                    } // input Image closed
                    // The full buffer capacity is submitted with the caller's timestamp and no
                    // flags, rather than the number of bytes written.
                    codec.queueInputBuffer(
                        index,
                        0,
                        capacity,
                        ptsUs,
                        0,
                    )
                    // Stored so that finish can stamp the end-of-stream buffer after the last real
                    // frame.
                    enc.lastPts = ptsUs
                    enc.drain(false)
                    null
                }
            }

            "finish" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // Remove atomically only if still registered: a second finish (or a
                // finish racing shutdown) gets an error instead of double-releasing.
                val enc = synchronized(lock) { encoders.remove(id) }
                if (enc == null) {
                    result.error("encoder", "unknown encoder", null)
                    return
                }
                background(result) {
                    try {
                        // The end-of-stream buffer is empty, and its timestamp of lastPts + 1
                        // keeps timestamps increasing. drain(true) is the final drain, which
                        // follows it.
                        val idx = enc.dequeueInput()
                        enc.codec.queueInputBuffer(
                            idx,
                            0,
                            0,
                            enc.lastPts + 1,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        enc.drain(true)
                        if (enc.muxing) enc.muxer.stop() // stop muxer only if it started
                    } finally {
                        // Runs even if queuing or draining throws, because the encoder is already
                        // out of the map and nothing else would release it.
                        enc.release()
                    }
                    null
                }
            }

            "cancel" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // An unknown or already-finished id is not an error here. The task simply
                // completes with null.
                val enc = synchronized(lock) { encoders.remove(id) }
                background(result) {
                    enc?.release()
                    null
                }
            }

            "probe" -> {
                val path = call.argument<String>("path")!!
                background(result) {
                    val r = MediaMetadataRetriever()
                    try {
                        // Each value is null when the key is missing or its text does not parse as
                        // a number.
                        r.setDataSource(context, Uri.fromFile(File(path)))
                        mapOf(
                            "width" to r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
                            "height" to r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
                            "durationMs" to r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
                        )
                    } finally {
                        r.release()
                    }
                }
            }

            else -> result.notImplemented()
        }
    }
}
