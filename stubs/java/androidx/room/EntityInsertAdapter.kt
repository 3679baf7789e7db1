/* Stand-in for Room's EntityInsertAdapter: binds one entity into its INSERT statement and runs it. */
package androidx.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

abstract class EntityInsertAdapter<T> {
    protected abstract fun createQuery(): String

    protected abstract fun bind(statement: SQLiteStatement, entity: T)

    fun insert(connection: SQLiteConnection, entity: T) {
        connection.prepare(createQuery()).use {
            bind(it, entity)
            it.step()
        }
    }
}
