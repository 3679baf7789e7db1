/* Stand-in for media3's Presentation effect: the output frame size. */
package androidx.media3.effect

class Presentation private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun createForWidthAndHeight(width: Int, height: Int) = Presentation(width, height)
    }
}
