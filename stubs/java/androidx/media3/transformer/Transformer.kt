/*
 * Plain stand-in for media3's Transformer, a video engine not rebuilt here: an export copies the
 * input file to the output path as it is (no decoding, clipping, scaling or re-encoding) on a
 * worker thread and reports to the listeners on the looper the Transformer was built on.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import java.io.File

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Presentation>)

class EditedMediaItem(val mediaItem: MediaItem, val removeAudio: Boolean, val effects: Effects?) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeAudio = false
        private var effects: Effects? = null

        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }

        fun setEffects(effects: Effects) = apply { this.effects = effects }

        fun build() = EditedMediaItem(mediaItem, removeAudio, effects)
    }
}

class Composition(val item: EditedMediaItem)

class ExportResult(val fileSizeBytes: Long)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(
    val videoMimeType: String?,
    private val listeners: List<Listener>,
    private val looper: Looper,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(private val context: Context) {
        private var videoMimeType: String? = null
        private val listeners = ArrayList<Listener>()

        fun setVideoMimeType(mimeType: String) = apply { videoMimeType = mimeType }

        fun addListener(listener: Listener) = apply { listeners.add(listener) }

        fun build() = Transformer(videoMimeType, listeners.toList(), Looper.myLooper() ?: context.mainLooper)
    }

    @Volatile private var cancelled = false

    /**
     * Unlike media3's Transformer, which throws IllegalStateException when start is called off the
     * Transformer's looper or while an export is in progress, this stub checks neither, so
     * overlapping starts copy in parallel.
     */
    fun start(item: EditedMediaItem, path: String) {
        val composition = Composition(item)
        Thread {
            val outcome = runCatching {
                val input = File(item.mediaItem.uri?.path ?: error("no input"))
                input.copyTo(File(path), overwrite = true).length()
            }
            Handler(looper).post {
                if (cancelled) return@post
                outcome.onSuccess { size -> listeners.forEach { it.onCompleted(composition, ExportResult(size)) } }
                    .onFailure { e ->
                        val ex = ExportException(e.message ?: e.toString(), e)
                        listeners.forEach { it.onError(composition, ExportResult(0), ex) }
                    }
            }
        }.start()
    }

    /**
     * Unlike media3, where cancel stops the export and the Transformer can start again, here the
     * copy runs to the end and the flag is never reset, so this Transformer stays silent for this
     * and every later start.
     */
    fun cancel() {
        cancelled = true
    }
}
