/*
 * Host stand-in for a codec's input images: Robolectric's ShadowMediaCodec gives input buffers but
 * no Image (getImage is native), so this shadow hands out a YUV_420_888 Image laid out as I420
 * (Y, then U, then V, no padding) over the same buffer, sized from the configured width and height.
 * What the app writes into its planes is what the registered codec receives when it is queued.
 */
package com.talvodor.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowCodecImage extends ShadowMediaCodec {
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = input ? getBuffer(true, index) : null;
        if (buffer == null) return null;
        MediaFormat format = getInputFormat();
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        Image.Plane[] planes = {
            plane(buffer, 0, w * h, w), plane(buffer, w * h, w * h / 4, w / 2), plane(buffer, w * h * 5 / 4, w * h / 4, w / 2),
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int offset, int length, int rowStride) {
        ByteBuffer slice = buffer.duplicate().position(offset).limit(offset + length).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return slice; }
        };
    }
}
