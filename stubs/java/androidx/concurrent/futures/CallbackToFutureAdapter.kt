/* Stand-in for concurrent-futures' CallbackToFutureAdapter: a Completer settles the future it was made for. */
package androidx.concurrent.futures

import java.util.concurrent.CompletableFuture

class CallbackToFutureAdapter {
    class Completer<T>(val future: CompletableFuture<T>) {
        fun set(value: T): Boolean = future.complete(value)

        fun setException(t: Throwable): Boolean = future.completeExceptionally(t)

        fun setCancelled(): Boolean = future.cancel(false)
    }
}
