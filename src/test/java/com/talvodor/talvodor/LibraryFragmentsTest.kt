/*
 * Exercises library helpers under Robolectric, mostly through cc, which builds a
 * CompletionCallback from two values and a numeric id and invokes it once with a third. The tests
 * show that the id picks the behaviour, and each check reads the state it leaves behind: completed
 * deferreds and futures, rows in an in-memory SQLite database, or replies gathered by a
 * MethodChannel.Result. Other tests feed OwnerQuery hand-built Ogg pages and a local HTTP server.
 * The rest check the splitter, the Api26Impl and Api28Impl helpers and the preference writers.
 */
package com.talvodor.talvodor

import android.app.RemoteInput
import android.content.*
import android.database.sqlite.SQLiteDatabase
import android.hardware.camera2.CameraCaptureSession
import android.net.NetworkCapabilities.*
import android.net.Uri
import android.os.*
import androidx.camera.camera2.compat.*
import androidx.camera.camera2.impl.*
import androidx.camera.core.UseCase
import androidx.camera.core.impl.*
import androidx.camera.core.internal.CameraUseCaseAdapter.ConfigPair
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.datastore.core.Api26Impl
import androidx.datastore.preferences.core.*
import androidx.emoji2.text.EmojiProcessor
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorInput
import androidx.sqlite.SQLiteConnection
import androidx.work.Data
import androidx.work.WorkInfo.State
import androidx.work.impl.`Processor$$ExternalSyntheticLambda2`
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.model.*
import androidx.work.impl.utils.Api28Impl
import com.google.common.base.*
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import com.sun.net.httpserver.HttpServer
import dagger.internal.DelegateFactory
import dev.fluttercommunity.plus.share.ShareSuccessManager
import dev.steenbakker.mobile_scanner.objects.MobileScannerStartParameters
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.sharedpreferences.sharedPreferencesDataStore
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.*
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.first
import org.apache.commons.io.function.`Constants$$ExternalSyntheticLambda0`
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.*
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentsTest {
    /**
     * Every value the wrapped result receives, in order: success values as they are and errors as
     * "code:message"; notImplemented adds nothing.
     */
    private val replies = ArrayList<Any?>()
    /**
     * Replies made through this wrapper reach the anonymous result below, so a test compares the
     * replies list after idle() has run the main looper.
     */
    private val wrapper = MethodResultWrapper(object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "$errorCode:$errorMessage" }
        override fun notImplemented() = Unit
    })
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a CompletionCallback for the id over f0 and f1, invokes it once with o and returns
     * its result; id 6 yields a UseCaseConfig and id 13 a row count.
     */
    private fun cc(f0: Any?, id: Int, f1: Any?, o: Any?) = CompletionCallback(f0, id, f1)(o)
    /**
     * Runs the main-looper tasks due within the next two seconds, so a runnable posted with a
     * shorter delay runs here unless it was removed first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun completionCallbackHandsOnOutcomes() = runBlocking {
        val src = CompletableDeferred<Any?>(5)
        val cancel = CancellationException("c")
        val fail = IOException("e")
        val ds = List(3) { CompletableDeferred<Any?>() }
        val fs = List(3) { CompletableFuture<Any?>() }
        // Ids 1 and 2 pass an outcome on: null means success with src's value 5, a
        // CancellationException cancels and any other Throwable fails. Id 1 completes a deferred,
        // and id 2 completes a future through a Completer.
        listOf(null, cancel, fail).forEachIndexed { i, t -> cc(src, 1, ds[i], t); cc(Completer(fs[i]), 2, src, t) }
        assertEquals(listOf(5, cancel, fail), listOf(ds[0].await(), ds[1].getCompletionExceptionOrNull(), ds[2].getCompletionExceptionOrNull()))
        // A cancellation reaches the future as cancel rather than as a plain failure, so only
        // fs[2] is exceptionally completed without being cancelled.
        assertTrue(fs[0].get() == 5 && fs[1].isCancelled && fs[2].isCompletedExceptionally && !fs[2].isCancelled)

        val listener = `EvCompImpl$applyAsync$3`(1)
        val combo = ComboRequestListener().apply { listeners += listener }
        // Id 3 removes the given listener from the combo's listener list.
        cc(EvCompImpl(combo), 3, listener, null)
        val signals = State3AControl()
        val waiting = List(2) { CompletableDeferred<Unit>() }
        // The two deferreds in waiting, plus one extra that id 4 must leave in place.
        signals.pendingSignals += waiting + CompletableDeferred<Unit>()
        // Id 4 fails each deferred in waiting with fail and removes them from pendingSignals,
        // leaving only the extra one.
        cc(waiting, 4, signals, fail)
        val manager = UseCaseManager()
        val job = Job().also { manager.closingCameraJobs += it }
        // Id 5 drops the given job from the manager's closing jobs.
        cc(manager, 5, job, null)
        assertTrue(combo.listeners.isEmpty() && waiting.all { it.getCompletionExceptionOrNull() == fail })
        assertTrue(signals.pendingSignals.size == 1 && manager.closingCameraJobs.isEmpty())

        val useCase = UseCase(UseCaseConfig(mapOf("a" to 1, "b" to 1)))
        // The expected merge shows the precedence. The pair's first config wins (b=2), then the
        // use case's own config (a=1 beats a=0), then the pair's second config (c=0 appears only
        // there).
        val pairs = hashMapOf(useCase to ConfigPair(UseCaseConfig(mapOf("b" to 2)), UseCaseConfig(mapOf("a" to 0, "c" to 0))))
        assertEquals(mapOf("a" to 1, "b" to 2, "c" to 0), (cc(pairs, 6, CameraInfoInternal("0"), useCase) as UseCaseConfig).options)
        // With no ConfigPair for the use case, id 6 fails with Kotlin's standard message for a
        // required value that was null.
        assertEquals("Required value was null.", assertThrows(IllegalArgumentException::class.java) { cc(HashMap<Any, Any>(), 6, CameraInfoInternal("0"), useCase) }.message)
        assertThrows(IllegalStateException::class.java) { `Constants$$ExternalSyntheticLambda0`.`m$3`("stalled") }

        // A child that ends only by cancellation, so isCancelled shows whether id 7 cancelled it.
        val delegate = launch { awaitCancellation() }
        @OptIn(ExperimentalCoroutinesApi::class)
        val states = produce<ConstraintsState>(capacity = 1) { cc(delegate, 7, this, ConstraintsState.ConstraintsMet) }
        assertEquals(ConstraintsState.ConstraintsMet, states.receive())
        assertTrue(delegate.isCancelled)
    }

    @Test
    fun completionCallbackWritesWorkRows() {
        // SQLiteDatabase.create(null) opens a database held in memory, so each run starts with no
        // tables.
        val conn = SQLiteConnection(SQLiteDatabase.create(null))
        // Only the columns the DAO statements touch are created. Each table ends with exactly one
        // row, so the cross join in the final query yields a single row.
        listOf("Dependency(work_spec_id, prerequisite_id)", "Preference(`key`, long_value)", "SystemIdInfo(work_spec_id, generation, system_id)",
            "WorkName(name, work_spec_id)", "WorkProgress(work_spec_id, progress)", "workspec(id PRIMARY KEY, state, worker_class_name, output)",
            "WorkTag(tag, work_spec_id)").forEach { conn.prepare("CREATE TABLE $it").step() }
        val progress = Data(mapOf("p" to 50))
        val output = Data(mapOf("r" to "ok"))
        // Ids 15, 8 to 12 and 16 each insert their entity through the matching DAO over conn.
        cc(WorkSpecDao_Impl(), 15, WorkSpec("w1", State.ENQUEUED, "W", Data(mapOf())), conn)
        cc(DependencyDao_Impl(), 8, Dependency("w1", "w0"), conn)
        cc(PreferenceDao_Impl(), 9, Preference("k", 3L), conn)
        cc(SystemIdInfoDao_Impl(), 10, SystemIdInfo("w1", 0, 42), conn)
        cc(WorkNameDao_Impl(), 11, WorkName("n", "w1"), conn)
        cc(WorkProgressDao_Impl(), 12, WorkProgress("w1", progress), conn)
        cc(WorkTagDao_Impl(), 16, WorkTag("t", "w1"), conn)
        // Id 13 sets the state of the named spec and returns the count of changed rows: 1 for w1,
        // and 0 for w9, which has no row.
        assertEquals(listOf(1, 0), listOf("w1", "w9").map { cc(State.RUNNING, 13, it, conn) })
        // Id 14 stores output in w1's output column.
        cc(output, 14, "w1", conn)
        // SQLite's hex() gives upper-case digits, so the serialized Data is formatted the same way
        // to compare the blobs as text.
        fun hex(d: Data) = Data.toByteArrayInternalV1(d).joinToString("") { "%02X".format(it) }
        // The expected string reads as follows: w0 is the prerequisite, k3 the preference, w1/0/42
        // the system id row, n the name and t the tag. Then come 1 as RUNNING's stored state, W as
        // the worker class, and finally the output and progress blobs.
        assertEquals("w0k3w1042nt1W${hex(output)}${hex(progress)}", conn.db.compileStatement("SELECT prerequisite_id||`key`||long_value||s.work_spec_id||generation||" +
            "system_id||name||tag||state||worker_class_name||hex(output)||hex(progress) FROM workspec, Dependency, Preference, SystemIdInfo s, WorkName, WorkTag, WorkProgress").simpleQueryForString())
    }

    @Test
    fun callbacksAnswerAndDropPostedRunnables() {
        // The share manager starts as not yet called back, with the wrapper as its pending
        // callback.
        val share = ShareSuccessManager().apply { isCalledBack.set(false); callback = wrapper }
        val launches = CoreLaunches(Any(), share)
        // Id 17 hands each outcome to the wrapper. The success adds nothing to replies and the
        // failure adds "Share failed:gone". Afterwards the manager is marked called back and its
        // callback is cleared.
        cc(launches, 17, wrapper, Result.success(Unit))
        cc(launches, 17, wrapper, Result.failure<Unit>(IOException("gone")))
        assertTrue(share.isCalledBack.get() && share.callback == null)

        val params = MobileScannerStartParameters(1.0, 2.0, false, 3, 1)
        // Posted with a one-second delay, inside idle()'s two-second window, so it would run
        // during idle() unless id 18 removes it first. Id 18 is given the dispatcher over that
        // handler.
        val start = `Processor$$ExternalSyntheticLambda2`(wrapper, 25, params)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(start, 1000)
        cc(handler.asCoroutineDispatcher(), 18, start, null)
        // Index 0 passes a value on, index 1 turns start parameters into the started map, and
        // index 2 turns a Throwable into an error coded by its simple class name.
        WrapperCallback(wrapper, 0)(true)
        WrapperCallback(wrapper, 1)(params)
        WrapperCallback(wrapper, 2)(IOException("no camera"))
        idle()
        // Traced from params: texture id 3 becomes 3L, 1.0 and 2.0 become width and height, false
        // is torchable, and 1 is the camera count.
        val started = mapOf("textureId" to 3L, "size" to mapOf("width" to 1.0, "height" to 2.0), "torchable" to false, "numberOfCameras" to 1)
        assertEquals(listOf("Share failed:gone", true, started, "IOException:no camera"), replies)
    }

    /**
     * Peek is how far reads have looked past position. Only readFully and skipFully move position,
     * and both reset the peek.
     */
    private class BytesInput(val b: ByteArray) : ExtractorInput {
        override var position = 0L
        private var peek = 0
        override fun peekFully(t: ByteArray, o: Int, n: Int, endOk: Boolean): Boolean {
            val at = position.toInt() + peek
            // Running past the end returns false when endOk allows it, and otherwise throws
            // EOFException.
            if (at + n > b.size) if (endOk) return false else throw EOFException()
            b.copyInto(t, o, at, at + n)
            peek += n
            return true
        }
        override fun resetPeekPosition() { peek = 0 }
        /**
         * The peek first checks that the bytes exist and copies them, then skipFully advances past
         * them.
         */
        override fun readFully(t: ByteArray, o: Int, n: Int) = peekFully(t, o, n, false).let { skipFully(n) }
        override fun skipFully(n: Int) = if (position + n > b.size) throw EOFException() else { position += n; peek = 0 }
    }

    @Test
    fun ownerQueryReadsOggPacketsAndHttp() {
        // Builds one Ogg page: a 27-byte header with the "OggS" capture pattern, the header type
        // at byte 5 and the segment count at byte 26. The lacing values and a payload of index %
        // 251 follow, so a packet's last byte shows where it ended within its page.
        fun page(type: Int, vararg laces: Int) = ByteArray(27).also { "OggS".toByteArray().copyInto(it); it[5] = type.toByte(); it[26] = laces.size.toByte() } +
            ByteArray(laces.size) { laces[it].toByte() } + ByteArray(laces.sum()) { (it % 251).toByte() }
        // Type 1 marks, in Ogg, a page that continues a packet from the page before.
        val second = page(1, 45, 3)
        fun packets(stream: ByteArray) = OwnerQuery(2).let { q ->
            val input = BytesInput(byteArrayOf(9, 9) + stream)
            // Each true from populate leaves one whole packet in dstIp up to its limit; the
            // sequence ends at the first false.
            generateSequence { if (q.populate(input)) (q.dstIp as ParsableByteArray).let { it.data.copyOf(it.limit) } else null }.map { it.size to it.last() }.toList()
        }
        // Traced: lace 5 gives a 5-byte packet ending on byte 4. Lace 255 carries over, so 255
        // bytes plus 45 from page two make 300, ending on page two's byte 44. Lace 3 then gives
        // bytes 45 to 47.
        assertEquals(listOf(5 to 4.toByte(), 300 to 44.toByte(), 3 to 47.toByte()), packets(page(0, 5, 255) + second))
        // Without the page it continues, the 45-byte tail is dropped and only the 3-byte packet
        // comes out.
        assertEquals(listOf(3 to 47.toByte()), packets(second))

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestHeaders.run { "${ex.requestURI} ${get("User-Agent")}${get("X-Token")}" }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Mode 0 acts as a data-source factory. The echoed body shows srcIp sent as User-Agent
            // and the header set on dstIp sent with the request.
            val factory = OwnerQuery(0).apply { srcIp = "talvodor/1"; (dstIp as EmojiProcessor).set("X-Token", "abc") }
            val source = factory.createDataSource()
            // open returns the body length, which sizes the buffer for a single read.
            val buffer = ByteArray(source.open(Uri.parse("http://127.0.0.1:${server.address.port}/media")).toInt())
            assertEquals(buffer.size, source.read(buffer, 0, buffer.size))
            source.close()
            assertEquals("/media [talvodor/1][abc]", String(buffer))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun splitterIteratorSplitsTrimsAndLimits() {
        fun split(s: String, trim: CharMatcher, limit: Int) = SplitterIterator(DelegateFactory(CharMatcher.Is(',')), Splitter(trim, limit), s)
        // Splits on commas with a limit of 2. The first piece is "a", trimmed, and the second is
        // the rest of the string with only its ends trimmed, so it keeps its comma.
        assertEquals(listOf("a", "b ,c"), split(" a , b ,c ", CharMatcher.whitespace(), 2).asSequence().toList())
        // A single piece is followed by nothing, so asking past it throws.
        assertThrows(NoSuchElementException::class.java) { split("x", CharMatcher.whitespace(), 9).run { next(); next() } }
    }

    @Test
    fun platformHelpers() {
        // Capability 99 is unknown yet raises no error, while the named capabilities and transport
        // are set.
        val request = Api28Impl.`createNetworkRequestCompat$work_runtime_release`(intArrayOf(NET_CAPABILITY_INTERNET, 99, NET_CAPABILITY_NOT_VPN), intArrayOf(TRANSPORT_WIFI)).networkRequest!!
        // TRUSTED and NOT_RESTRICTED, which NetworkRequest.Builder adds by default, come back
        // false, so the request holds only what was asked for.
        assertEquals(listOf(true, true, false, false, true), listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_RESTRICTED)
            .map { Api28Impl.`hasCapability$work_runtime_release`(request, it) } + Api28Impl.`hasTransport$work_runtime_release`(request, TRANSPORT_WIFI))
        // A negative transport type is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Api28Impl.`createNetworkRequestCompat$work_runtime_release`(intArrayOf(), intArrayOf(-1)) }
        assertEquals(app.packageName, Api28Impl.getProcessName())

        assertFalse(Api26Impl.isInstantApp(app))
        val dir = app.filesDir
        File(dir, "a").writeText("new"); File(dir, "b").writeText("old")
        // move replaces an existing target, and it returns false once the source is gone.
        assertTrue(Api26Impl.move(File(dir, "a"), File(dir, "b")))
        assertEquals("new", File(dir, "b").readText())
        assertFalse(Api26Impl.move(File(dir, "a"), File(dir, "c")))

        val received = ArrayList<Any?>()
        Api26Impl.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent.action }
        }, IntentFilter("t.PING"), Handler(Looper.getMainLooper()), Context.RECEIVER_NOT_EXPORTED)
        // The receiver runs on the main looper's handler, so the broadcast is recorded only when
        // idle() runs.
        app.sendBroadcast(Intent("t.PING").setPackage(app.packageName))
        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) = Unit
            override fun onConfigureFailed(session: CameraCaptureSession) = Unit
            override fun onCaptureQueueEmpty(session: CameraCaptureSession?) { received += "empty" }
        }
        // Each callback in the atomic list hears the empty queue, so listing one callback twice
        // records "empty" twice, ahead of the broadcast.
        Api26Impl.onCaptureQueueEmpty(null, atomic(listOf(callback, callback)))
        idle()
        // setAllowDataType on the builder makes the built RemoteInput accept that MIME type.
        assertEquals(setOf("image/png"), RemoteInput.Builder("r").also { Api26Impl.setAllowDataType(it, "image/png") }.build().allowedDataTypes)
        assertEquals(listOf("empty", "empty", "t.PING"), received)
    }

    @Test
    fun installedAppsLoaderAndPreferences() = runBlocking {
        val control = DeferredUseCaseCameraRequestControl()
        // updateRepeating forwards the flag and the use-case names to the control's
        // implementation, which is created on demand.
        InstalledAppsLoader().updateRepeating(control, true, setOf("preview"))
        assertEquals(true to setOf("preview"), control.getOrCreateImpl().repeating)

        val key = booleanPreferencesKey("includeSystem")
        // savePreference writes through the plugin into the shared preferences DataStore, where
        // the value reads back as a boolean under the same key name.
        InstalledAppsLoader().savePreference(SharedPreferencesPlugin(app), key.name, true)
        assertEquals(true, app.sharedPreferencesDataStore.data.first()[key])
        val prefs = mutablePreferencesOf()
        // The lambda stores its value, false, under its key in the given preferences.
        InstalledAppsLambda(key, false, 1).invokeSuspend(prefs, null)
        assertEquals(false, prefs[key])
    }
}
