/*
 * Stand-ins for WorkManager's Room entities, their DAOs' insert adapters and the state converter:
 * each adapter inserts its entity into the work database's table of the same name.
 */
package androidx.work.impl.model

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import androidx.work.Data
import androidx.work.WorkInfo

data class Dependency(val workSpecId: String, val prerequisiteId: String)
data class Preference(val key: String, val value: Long?)
data class SystemIdInfo(val workSpecId: String, val generation: Int, val systemId: Int)
data class WorkName(val name: String, val workSpecId: String)
class WorkProgress(val workSpecId: String, val progress: Data)
class WorkSpec(val id: String, val state: WorkInfo.State, val workerClassName: String, val output: Data)
data class WorkTag(val tag: String, val workSpecId: String)

object WorkTypeConverters {
    fun stateToInt(state: WorkInfo.State): Int = state.ordinal
}

/** An insert adapter for [sql] whose values [values] lists in column order. */
private fun <T> adapter(sql: String, values: (T) -> List<Any?>): EntityInsertAdapter<T> = object : EntityInsertAdapter<T>() {
    override fun createQuery() = sql

    override fun bind(statement: SQLiteStatement, entity: T) {
        values(entity).forEachIndexed { i, v ->
            when (v) {
                null -> statement.bindNull(i + 1)
                is Number -> statement.bindLong(i + 1, v.toLong())
                is Data -> statement.bindBlob(i + 1, Data.toByteArrayInternalV1(v))
                else -> statement.bindText(i + 1, v.toString())
            }
        }
    }
}

class DependencyDao_Impl {
    val __insertAdapterOfDependency = adapter<Dependency>(
        "INSERT OR IGNORE INTO `Dependency` (`work_spec_id`,`prerequisite_id`) VALUES (?,?)"
    ) { listOf(it.workSpecId, it.prerequisiteId) }
}

class PreferenceDao_Impl {
    val __insertAdapterOfPreference = adapter<Preference>(
        "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)"
    ) { listOf(it.key, it.value) }
}

class SystemIdInfoDao_Impl {
    val __insertAdapterOfSystemIdInfo = adapter<SystemIdInfo>(
        "INSERT OR REPLACE INTO `SystemIdInfo` (`work_spec_id`,`generation`,`system_id`) VALUES (?,?,?)"
    ) { listOf(it.workSpecId, it.generation, it.systemId) }
}

class WorkNameDao_Impl {
    val __insertAdapterOfWorkName = adapter<WorkName>(
        "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)"
    ) { listOf(it.name, it.workSpecId) }
}

class WorkProgressDao_Impl {
    val __insertAdapterOfWorkProgress = adapter<WorkProgress>(
        "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)"
    ) { listOf(it.workSpecId, it.progress) }
}

class WorkSpecDao_Impl {
    /**
     * Unlike WorkManager's adapter, which binds every WorkSpec column, this one binds only these
     * four, leaving the other columns out of the insert.
     */
    val __insertAdapterOfWorkSpec = adapter<WorkSpec>(
        "INSERT OR IGNORE INTO `workspec` (`id`,`state`,`worker_class_name`,`output`) VALUES (?,?,?,?)"
    ) { listOf(it.id, WorkTypeConverters.stateToInt(it.state), it.workerClassName, it.output) }
}

class WorkTagDao_Impl {
    val __insertAdapterOfWorkTag = adapter<WorkTag>(
        "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)"
    ) { listOf(it.tag, it.workSpecId) }
}
