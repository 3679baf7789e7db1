/*
 * Stand-ins for CameraX camera2 controls: the 3A control's pending signals, the use-case manager's
 * closing camera jobs, and the request control that a deferred holder creates on first use and that
 * keeps the current repeating request.
 */
package androidx.camera.camera2.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

class State3AControl {
    val lock = Any()
    val pendingSignals = mutableListOf<CompletableDeferred<Unit>>()
}

class UseCaseManager {
    val lock = Any()
    val closingCameraJobs = mutableListOf<Job>()
}

class UseCaseCameraRequestControl {
    /** Whether the repeating request is the primary one, and the streams it targets. */
    @Volatile var repeating: Pair<Boolean, Set<String>>? = null

    fun updateRepeatingRequestAsync(isPrimary: Boolean, streams: Set<String>): Deferred<Unit> {
        repeating = isPrimary to streams
        return CompletableDeferred(Unit)
    }
}

class DeferredUseCaseCameraRequestControl {
    private var impl: UseCaseCameraRequestControl? = null

    @Synchronized
    fun getOrCreateImpl(): UseCaseCameraRequestControl =
        impl ?: UseCaseCameraRequestControl().also { impl = it }
}
