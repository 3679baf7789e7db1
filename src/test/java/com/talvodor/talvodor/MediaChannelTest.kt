/*
 * Tests the talvodor_media channel: an encoder session fed RGBA frames, poster and probe reads
 * through the metadata retriever, transcode, and refusal of every call once the activity's
 * cardMedia is closed. Calls go through Host.call after Host installs and launches the activity.
 * Replies are compared as whole Host.Reply values of ok, value, code and message.
 */
package com.talvodor.talvodor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import com.talvodor.host.Host
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandInMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MediaChannelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val dir get() = tmp.root
    private fun media(method: String, args: Map<String, Any?>) = Host.call("talvodor_media", method, args)!!
    /**
     * The failed reply a call should produce: not ok and no value, with the given code and
     * message.
     */
    private fun error(code: String, message: String?) = Host.Reply(false, null, code, message)

    @Before
    fun launch() {
        Host.install()
        Host.launch(null)
    }

    @Test
    fun encoderSessionConvertsFramesAndWritesTheVideo() {
        // Host: an H.264 encoder whose 12-byte input (one 4x2 I420 frame) becomes its output as it
        // is; ShadowMediaMuxer writes samples raw, so the file holds the planes the frame wrote.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(12, 12) { i: ByteBuffer, o: ByteBuffer -> o.put(i) })
        val out = File(dir, "out.mp4")
        // start replies with the session id that frame, finish and cancel take.
        val id = media("start", mapOf("path" to out.path, "width" to 4, "height" to 2, "fps" to 30)).value
        // Each row: white, black, red, red, then 4 padding bytes (stride 20).
        val row = listOf(255, 255, 255, 255, 0, 0, 0, 255, 255, 0, 0, 255, 255, 0, 0, 255, 64, 64, 64, 64)
        val rgba = (row + row).map { it.toByte() }.toByteArray()
        val frame = mapOf("id" to id, "rgba" to rgba, "stride" to 20, "pts" to 0)
        assertEquals(Host.Reply(true, null), media("frame", frame))
        assertEquals(Host.Reply(true, null), media("finish", mapOf("id" to id)))
        // Y: white 235, black 16, red 82; U, V: grey (white+black)/4 gives 128, red 90 and 240.
        val yuv = listOf(235, 16, 82, 82, 235, 16, 82, 82, 128, 90, 128, 240).map { it.toByte() }.toByteArray()
        assertArrayEquals(yuv, out.readBytes())

        // finish ends the session, so its id is then unknown to frame and to a second finish.
        assertEquals(error("encoder", "unknown encoder"), media("frame", frame))
        assertEquals(error("encoder", "unknown encoder"), media("finish", mapOf("id" to id)))
        val next = media("start", mapOf("path" to File(dir, "b.mp4").path, "width" to 4, "height" to 2, "fps" to 30)).value
        // cancel also ends a session, after which its id is unknown as well.
        assertEquals(Host.Reply(true, null), media("cancel", mapOf("id" to next)))
        assertEquals(error("encoder", "unknown encoder"), media("frame", frame + ("id" to next)))
        // Cancelling an id that never existed still replies ok.
        assertEquals(Host.Reply(true, null), media("cancel", mapOf("id" to 99)))
    }

    @Test
    fun posterAndProbeReadTheRetriever() {
        // Host: Robolectric decodes no video, so it registers what a retriever reads from the file.
        val video = File(dir, "v.mp4").path
        // The shadow keys the red 3x2 frame at time 0 by path, and the metadata by the data source
        // built from the file URI.
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val uri = DataSource.toDataSource(Host.app, Uri.fromFile(File(video)))
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_VIDEO_WIDTH, "3")
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_VIDEO_HEIGHT, "2")
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_DURATION, "1500")

        val png = File(dir, "p.png")
        // poster writes the frame as a PNG and replies true.
        assertEquals(Host.Reply(true, true), media("poster", mapOf("path" to video, "out" to png.path)))
        val poster = BitmapFactory.decodeFile(png.path)
        assertEquals(listOf(3, 2, Color.RED), listOf(poster.width, poster.height, poster.getPixel(2, 1)))
        // probe reports width and height as Int and the duration as Long.
        assertEquals(Host.Reply(true, mapOf<String, Any>("width" to 3, "height" to 2, "durationMs" to 1500L)), media("probe", mapOf("path" to video)))

        val blank = File(dir, "blank.png")
        // With nothing registered for the path, poster replies false and creates no file, and
        // probe replies a map of nulls.
        assertEquals(Host.Reply(true, false), media("poster", mapOf("path" to File(dir, "x.mp4").path, "out" to blank.path)))
        assertFalse(blank.exists())
        val none = mapOf("width" to null, "height" to null, "durationMs" to null)
        assertEquals(Host.Reply(true, none), media("probe", mapOf("path" to File(dir, "x.mp4").path)))
    }

    @Test
    fun transcodeExportsToTheOutputPath() {
        val input = File(dir, "in.mp4").apply { writeText("video") }
        val args = mapOf("input" to input.path, "output" to File(dir, "t.mp4").path, "maxMs" to 15000, "width" to 4, "height" to 2)
        // Success replies with the output path, and a missing input fails with code media.
        assertEquals(Host.Reply(true, args["output"]), media("transcode", args))
        val missing = media("transcode", args + ("input" to File(dir, "none.mp4").path))
        assertEquals(listOf(false, "media"), listOf(missing.ok, missing.code))
    }

    @Test
    fun everyCallAfterCloseIsRefused() {
        // The channel's handler is taken straight from the messenger, so these calls bypass
        // Host.call.
        val handler = StandInMessenger.INSTANCE.handlers["talvodor_media"] as MethodChannel.MethodCallHandler
        // After cardMedia is closed, every method must reply with the media/closed error.
        Host.activity!!.cardMedia!!.close()
        for (method in listOf("transcode", "poster", "start", "frame", "finish", "cancel", "probe")) {
            var reply: String? = null
            // Flutter hands the handler its own Result, not the wrapper.
            handler.onMethodCall(MethodCall(method, null), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "ok" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode/$errorMessage" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            // pump runs queued work so that the reply is set before the check.
            Host.pump()
            assertEquals(method, "media/closed", reply)
        }
    }
}
