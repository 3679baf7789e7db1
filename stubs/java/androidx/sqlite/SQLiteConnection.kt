/*
 * Stand-in for androidx.sqlite's driver connection and statement: statements run for real on a
 * SQLite database through the platform's SQLiteDatabase. Writes run when stepped; a query steps
 * through its rows.
 */
package androidx.sqlite

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SQLiteConnection(val db: SQLiteDatabase) : AutoCloseable {
    fun prepare(sql: String) = SQLiteStatement(db, sql)

    override fun close() = db.close()
}

class SQLiteStatement(private val db: SQLiteDatabase, private val sql: String) : AutoCloseable {
    private val args = ArrayList<Any?>()
    private var cursor: Cursor? = null

    private fun bind(index: Int, value: Any?) {
        while (args.size < index) args.add(null)
        args[index - 1] = value
    }

    fun bindLong(index: Int, value: Long) = bind(index, value)

    fun bindText(index: Int, value: String) = bind(index, value)

    fun bindBlob(index: Int, value: ByteArray) = bind(index, value)

    fun bindNull(index: Int) = bind(index, null)

    /** Runs a write and returns false; for a query, moves to the next row and tells whether there is one. */
    fun step(): Boolean {
        if (!sql.trimStart().startsWith("SELECT", ignoreCase = true)) {
            db.compileStatement(sql).use { s ->
                args.forEachIndexed { i, v ->
                    when (v) {
                        null -> s.bindNull(i + 1)
                        is Long -> s.bindLong(i + 1, v)
                        is ByteArray -> s.bindBlob(i + 1, v)
                        else -> s.bindString(i + 1, v.toString())
                    }
                }
                s.execute()
            }
            return false
        }
        val c = cursor ?: db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).also { cursor = it }
        return c.moveToNext()
    }

    fun getLong(column: Int): Long = cursor!!.getLong(column)

    override fun close() {
        cursor?.close()
    }
}
