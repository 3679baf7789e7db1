/*
 * Stand-in for media3's DefaultHttpDataSource: reads a URI over HTTP with the given user agent,
 * timeouts and default request headers, following redirects across protocols only when allowed.
 */
package androidx.media3.datasource

import android.net.Uri
import androidx.emoji2.text.EmojiProcessor
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * open follows redirects itself only when cross-protocol ones are allowed, making at most 20
 * requests.
 */
class DefaultHttpDataSource(
    val userAgent: String?,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
    val allowCrossProtocolRedirects: Boolean,
    val defaultRequestProperties: EmojiProcessor?,
) : DataSource {
    private var connection: HttpURLConnection? = null
    private var stream: InputStream? = null

    override fun open(uri: Uri): Long {
        var url = URL(uri.toString())
        repeat(20) {
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            c.instanceFollowRedirects = !allowCrossProtocolRedirects
            userAgent?.let { c.setRequestProperty("User-Agent", it) }
            defaultRequestProperties?.getSnapshot()?.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val code = c.responseCode
            val location = c.getHeaderField("Location")
            if (allowCrossProtocolRedirects && code in 300..399 && location != null) {
                c.disconnect()
                url = URL(url, location)
                return@repeat
            }
            if (code !in 200..299) {
                c.disconnect()
                // media3 throws InvalidResponseCodeException here; this stub throws a plain
                // IOException.
                throw IOException("HTTP $code")
            }
            connection = c
            stream = c.inputStream
            return c.contentLengthLong
        }
        throw IOException("Too many redirects")
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        stream?.read(buffer, offset, length) ?: throw IOException("not open")

    override fun close() {
        stream?.close()
        connection?.disconnect()
        stream = null
        connection = null
    }
}
