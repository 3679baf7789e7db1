/*
 * Stand-ins for CameraX's exposure-compensation control and the hub of capture-request listeners it
 * registers its per-request listeners on.
 */
package androidx.camera.camera2.compat

import java.util.concurrent.CopyOnWriteArraySet

class ComboRequestListener {
    val listeners = CopyOnWriteArraySet<Any>()

    fun removeListener(listener: Any) {
        listeners.remove(listener)
    }
}

class EvCompImpl(val comboRequestListener: ComboRequestListener)
