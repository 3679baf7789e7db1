/* Stand-in for WorkManager's EnqueueUtils: the capabilities a new NetworkRequest.Builder starts with. */
package androidx.work.impl.utils

import android.net.NetworkCapabilities

@JvmField
val defaultCapabilities = intArrayOf(
    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
    NetworkCapabilities.NET_CAPABILITY_TRUSTED,
    NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
)
