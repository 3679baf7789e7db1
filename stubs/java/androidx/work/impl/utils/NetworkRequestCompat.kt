/* Stand-in for WorkManager's NetworkRequestCompat: a platform NetworkRequest as a work constraint. */
package androidx.work.impl.utils

import android.net.NetworkRequest

class NetworkRequestCompat(val networkRequest: NetworkRequest?) {
    companion object {
        @JvmField val TAG = "NetworkRequestCompat"
    }
}
