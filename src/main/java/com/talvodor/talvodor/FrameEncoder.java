/*
 * Encodes raw frames into an H.264 video written to an MP4 file. The constructor sizes, configures
 * and starts the codec and creates the muxer. Callers get an input slot from dequeueInput, and
 * drain moves encoded output into the muxer. The muxer track starts only once the codec reports
 * its output format. release tears down codec and muxer whatever state they are in.
 */
package com.talvodor.talvodor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;

import org.apache.commons.io.function.Constants$$ExternalSyntheticLambda0;

public final class FrameEncoder {
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo info;
    public long lastPts;
    public final MediaMuxer muxer;
    public boolean muxing;
    public final int width;
    public final int height;
    public int track;

    public FrameEncoder(int width, int height, int fps, String dstPath) {
        MediaCodec encoder = null;
        MediaMuxer created = null;
        try {
            // The encoder needs even dimensions of at least 2
            int evenWidth = width & -2;
            if (evenWidth < 2) {
                evenWidth = 2;
            }
            this.width = evenWidth;
            int evenHeight = height & -2;
            if (evenHeight < 2) {
                evenHeight = 2;
            }
            this.height = evenHeight;
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            this.codec = encoder;
            // The MPEG-4 file at dstPath is created now, before any frame exists.
            created = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.muxer = created;
            this.info = new MediaCodec.BufferInfo();
            this.track = -1;
            // Example: 640x480 at 30 fps gives 9,216,000*3/10 = 2,764,800, inside the range;
            // 1280x720 at 30 fps gives 8,294,400, clamped to 6,000,000.
            long bitrate = RangesKt.coerceIn(((long) this.width) * this.height * fps * 3 / 10, 1500000L, 6000000L);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, (int) bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT601_NTSC);
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
            // Start must follow configure before any buffer is dequeued.
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.codec.start();
        } catch (Throwable th) {
            // What was created before the failure is released.
            if (encoder != null) encoder.release();
            if (created != null) created.release();
            // rethrow$ never returns; the throw only satisfies the compiler that the final fields
            // are assigned on every path.
            throw rethrow$(th);
        }
    }

    /**
     * Polls up to 500 times with a 10 ms timeout each, draining output between tries so the codec
     * can free input buffers. On giving up it passes a stall message to m$3 and returns 0.
     */
    public final int dequeueInput() {
        for (int i = 0; i < 500; i++) {
            int index = this.codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                return index;
            }
            drain(false);
        }
        Constants$$ExternalSyntheticLambda0.m$3("encoder input stalled");
        return 0;
    }

    /**
     * With endOfStream false it returns at the first empty poll. With endOfStream true it waits 10
     * ms per poll and breaks on the 501st empty poll, counted across the whole call rather than
     * consecutively. It also returns as soon as an end-of-stream buffer is released.
     */
    public final void drain(boolean endOfStream) {
        int emptyPolls = 0;
        while (true) {
            long timeoutUs = endOfStream ? 10000L : 0L;
            MediaCodec.BufferInfo bufferInfo = this.info;
            int index = this.codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || emptyPolls + 1 > 500) {
                    break;
                } else {
                    emptyPolls++;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Format change arrives before the first real output; only then can the track be
                // added and the muxer started.
                this.track = this.muxer.addTrack(this.codec.getOutputFormat());
                this.muxer.start();
                this.muxing = true;
            } else if (index >= 0) {
                ByteBuffer outputBuffer = this.codec.getOutputBuffer(index);
                outputBuffer.getClass();
                // Codec-config buffers, empty buffers and anything arriving before the muxer
                // starts are dropped, but the buffer is still released below.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && this.muxing) {
                    ((Buffer) outputBuffer).position(bufferInfo.offset);
                    ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    this.muxer.writeSampleData(this.track, outputBuffer, bufferInfo);
                }
                this.codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Each step has its own try block, so a failure stopping the codec still lets the codec and
     * muxer be released.
     */
    public final void release() {
        try {
            this.codec.stop();
        } catch (Throwable th) {
        } // ignored
        try {
            this.codec.release();
        } catch (Throwable th2) {
        } // ignored
        try {
            this.muxer.release();
        } catch (Throwable th3) {
        } // ignored
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
