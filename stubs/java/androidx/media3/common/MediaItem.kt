/* Stand-in for media3's MediaItem: a media URI and where to cut it off. */
package androidx.media3.common

import android.net.Uri

/**
 * Builders fill immutable instances; an unset clip end stays Long.MIN_VALUE.
 */
class MediaItem(val uri: Uri?, val clippingConfiguration: ClippingConfiguration) {
    class ClippingConfiguration(val endPositionMs: Long) {
        class Builder {
            private var endPositionMs = Long.MIN_VALUE

            fun setEndPositionMs(endPositionMs: Long) = apply { this.endPositionMs = endPositionMs }

            fun build() = ClippingConfiguration(endPositionMs)
        }
    }

    class Builder {
        private var uri: Uri? = null
        private var clipping = ClippingConfiguration(Long.MIN_VALUE)

        fun setUri(uri: Uri) = apply { this.uri = uri }

        fun setClippingConfiguration(clipping: ClippingConfiguration) = apply { this.clipping = clipping }

        fun build() = MediaItem(uri, clipping)
    }
}
