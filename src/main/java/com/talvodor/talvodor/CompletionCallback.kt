/*
 * Runs one callback chosen by classId, using the captured values f0 and f1 plus the invocation
 * argument, whose types all change with the branch. Branches pass a coroutine Deferred's outcome
 * on to other completion handles, clean up camera listeners and pending jobs, insert or update
 * WorkManager rows on a given SQLite connection, report share failures and remove a posted Handler
 * callback. Most branches return Unit; branches 6 and 13 return a computed value. A classId paired
 * with captures of the wrong types fails at the first cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.talvodor.talvodor

import androidx.camera.camera2.compat.EvCompImpl
import androidx.camera.camera2.compat.`EvCompImpl$applyAsync$3`
import androidx.camera.camera2.impl.State3AControl
import androidx.camera.camera2.impl.UseCaseManager
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.internal.CameraUseCaseAdapter.ConfigPair
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.room.util.SQLiteConnectionUtil
import androidx.sqlite.SQLiteConnection
import androidx.work.Data
import androidx.work.WorkInfo.State
import androidx.work.impl.`Processor$$ExternalSyntheticLambda2`
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.model.Dependency
import androidx.work.impl.model.DependencyDao_Impl
import androidx.work.impl.model.Preference
import androidx.work.impl.model.PreferenceDao_Impl
import androidx.work.impl.model.SystemIdInfo
import androidx.work.impl.model.SystemIdInfoDao_Impl
import androidx.work.impl.model.WorkName
import androidx.work.impl.model.WorkNameDao_Impl
import androidx.work.impl.model.WorkProgress
import androidx.work.impl.model.WorkProgressDao_Impl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao_Impl
import androidx.work.impl.model.WorkTag
import androidx.work.impl.model.WorkTagDao_Impl
import androidx.work.impl.model.WorkTypeConverters

import com.mr.flutter.plugin.filepicker.MethodResultWrapper

import dev.fluttercommunity.plus.share.ShareSuccessManager

import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

import org.apache.commons.io.function.`Constants$$ExternalSyntheticLambda0`

class CompletionCallback(
  private val f0: Any?,
  private val classId: Int,
  private val f1: Any?
) : (Any?) -> Any? {
  override fun invoke(
    o: Any?
  ): Any? {
    when (classId) {
      0 -> {
        val activity = f0 as MainActivity
        val batchId = f1 as String
        val probeResult = o as EphemeralXrayPing.BatchResult
        // Launched in mainScope rather than called inline, so this callback returns without
        // waiting for the notification to finish.
        activity.mainScope.launch { notifyPingProgress(activity, batchId, probeResult) }
      }
      1 -> {
        val source = f0 as Deferred<*>
        val continuation = f1 as CompletableDeferred<Any?>
        // A null throwable means the source Deferred finished normally, so getCompleted is read
        // only then; a cancellation is passed on as a cancellation and any other error fails the
        // target.
        val maybeException = o as Throwable?
        if (maybeException == null) {
          continuation.complete(source.getCompleted())
        } else if (maybeException is CancellationException) {
          continuation.cancel(maybeException)
        } else {
          continuation.completeExceptionally(maybeException)
        }
      }
      2 -> {
        val future = f0 as Completer<Any?>
        val job = f1 as JobSupport
        // Same three-way split as branch 1, applied to the Completer: completed value,
        // setCancelled or setException.
        val throwable = o as Throwable?
        if (throwable == null) {
          future.set(job.getCompletedInternal())
        } else if (throwable is CancellationException) {
          future.setCancelled()
        } else {
          future.setException(throwable)
        }
      }
      3 -> {
        val evComp = f0 as EvCompImpl
        val listener = f1 as `EvCompImpl$applyAsync$3`
        // The listener is removed whether or not the operation failed, so the throwable is never
        // consulted.
        evComp.comboRequestListener.removeListener(listener)
      }
      4 -> {
        val continuations = f0 as List<CompletableDeferred<Unit>>
        val signals = f1 as State3AControl
        // Every waiting deferred gets the same outcome, then the whole batch leaves pendingSignals
        // under signals.lock, so other code holding that lock sees a consistent set.
        val throwable = o as Throwable?
        if (throwable == null) {
          continuations.forEach { it.complete(Unit) }
        } else {
          continuations.forEach { it.completeExceptionally(throwable) }
        }
        synchronized(signals.lock) { signals.pendingSignals.removeAll(continuations) }
      }
      5 -> {
        val useCaseManager = f0 as UseCaseManager
        val closingJob = f1 as JobSupport
        // Drops the finished job from closingCameraJobs under the manager's lock, whatever way it
        // finished.
        synchronized(useCaseManager.lock) {
          useCaseManager.closingCameraJobs.remove(closingJob)
        }
      }
      6 -> {
        val configPairMap = f0 as java.util.HashMap<UseCase, ConfigPair>
        val cameraInfo = f1 as CameraInfoInternal
        val useCase = o as UseCase
        // Returns useCase's config merged with its stored extended and camera configs; with no
        // ConfigPair recorded for it, the message is passed to m and null is returned.
        return configPairMap[useCase]?.let {
          useCase.mergeConfigs(cameraInfo, it.mExtendedConfig, it.mCameraConfig)
        } ?: run {
          `Constants$$ExternalSyntheticLambda0`.m("Required value was null.")
          null
        }
      }
      7 -> {
        val delegate = f0 as Job
        val producer = f1 as ProducerScope<ConstraintsState>
        val state = o as ConstraintsState
        // The delegate coroutine is cancelled before the state is offered; trySend never suspends,
        // so a full or closed channel just drops the value.
        delegate.cancel(null)
        producer.trySend(state)
      }
      8 -> {
        val dependencyDao_Impl = f0 as DependencyDao_Impl
        val value = f1 as Dependency
        val db = o as SQLiteConnection
        // Branches 8 to 12, 15 and 16 all insert the captured entity through that DAO's insert
        // adapter on the connection passed in.
        dependencyDao_Impl.__insertAdapterOfDependency.insert(db, value)
      }
      9 -> {
        val preferenceDao_Impl = f0 as PreferenceDao_Impl
        val value = f1 as Preference
        val db = o as SQLiteConnection
        preferenceDao_Impl.__insertAdapterOfPreference.insert(db, value)
      }
      10 -> {
        val systemIdInfoDao_Impl = f0 as SystemIdInfoDao_Impl
        val value = f1 as SystemIdInfo
        val db = o as SQLiteConnection
        systemIdInfoDao_Impl.__insertAdapterOfSystemIdInfo.insert(db, value)
      }
      11 -> {
        val workNameDao_Impl = f0 as WorkNameDao_Impl
        val value = f1 as WorkName
        val db = o as SQLiteConnection
        workNameDao_Impl.__insertAdapterOfWorkName.insert(db, value)
      }
      12 -> {
        val workProgressDao_Impl = f0 as WorkProgressDao_Impl
        val value = f1 as WorkProgress
        val db = o as SQLiteConnection
        workProgressDao_Impl.__insertAdapterOfWorkProgress.insert(db, value)
      }
      13 -> {
        val newState = f0 as State
        val id = f1 as String
        val db = o as SQLiteConnection
        // Stores the state as its WorkTypeConverters integer and returns the changed-row count
        // read from the connection; the finally block closes the statement even when binding or
        // step throws.
        val stmt = db.prepare("UPDATE workspec SET state=? WHERE id=?")
        try {
          stmt.bindLong(1, WorkTypeConverters.stateToInt(newState).toLong())
          stmt.bindText(2, id)
          stmt.step()
          return SQLiteConnectionUtil.getTotalChangedRows(db)
        } finally {
          stmt.close()
        }
      }
      14 -> {
        val output = f0 as Data
        val id = f1 as String
        val db = o as SQLiteConnection
        // Serializes output with toByteArrayInternalV1 into the blob column; unlike branch 13 this
        // returns Unit, not a row count.
        val stmt = db.prepare("UPDATE workspec SET output=? WHERE id=?")
        try {
          stmt.bindBlob(1, Data.Companion.toByteArrayInternalV1(output))
          stmt.bindText(2, id)
          stmt.step()
        } finally {
          stmt.close()
        }
      }
      15 -> {
        val workSpecDao_Impl = f0 as WorkSpecDao_Impl
        val value = f1 as WorkSpec
        val db = o as SQLiteConnection
        workSpecDao_Impl.__insertAdapterOfWorkSpec.insert(db, value)
      }
      16 -> {
        val workTagDao_Impl = f0 as WorkTagDao_Impl
        val value = f1 as WorkTag
        val db = o as SQLiteConnection
        workTagDao_Impl.__insertAdapterOfWorkTag.insert(db, value)
      }
      17 -> {
        val launches = f0 as CoreLaunches
        val wrapper = f1 as MethodResultWrapper
        val result = o as Result<Unit>
        // Only a failed Result acts: the ShareSuccessManager is flagged as called back and loses
        // its callback, then the wrapper gets a "Share failed" error; a success falls through to
        // Unit.
        val e = result.exceptionOrNull()
        if (e != null) {
          val shareManager = launches.pids as ShareSuccessManager
          shareManager.isCalledBack.set(true)
          shareManager.callback = null
          wrapper.error("Share failed", e.message, e)
        }
      }
      else -> {
        // The library keeps HandlerContext's handler private, so the field is read reflectively.
        val handler = HandlerContext::class.java.getDeclaredField("handler").apply { isAccessible = true }
        (handler.get(f0 as HandlerContext) as android.os.Handler)
          .removeCallbacks(f1 as `Processor$$ExternalSyntheticLambda2`)
      }
    }
    // Reached by every branch except 6 and 13; the fallback branch above removes the captured
    // runnable from the HandlerContext's handler.
    return Unit
  }
}
