/* Stand-in for media3's DataSource: opens a URI, reads its bytes, closes; a Factory makes new ones. */
package androidx.media3.datasource

import android.net.Uri

interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }

    /** Opens [uri] and returns its length in bytes, or -1 when unknown. */
    fun open(uri: Uri): Long

    /** Reads up to [length] bytes into [buffer]; -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()
}
