/* Stand-in for media3's MimeTypes: the one type the app asks for. */
package androidx.media3.common

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
}
