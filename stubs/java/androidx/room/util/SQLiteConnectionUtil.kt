/* Stand-in for Room's SQLiteConnectionUtil: rows changed by the connection's last write. */
package androidx.room.util

import androidx.sqlite.SQLiteConnection

object SQLiteConnectionUtil {
    fun getTotalChangedRows(connection: SQLiteConnection): Int =
        connection.prepare("SELECT changes()").use {
            it.step()
            it.getLong(0).toInt()
        }
}
