/*
 * Stand-in for share_plus's ShareSuccessManager: the pending share call's result and whether it has
 * already been answered.
 */
package dev.fluttercommunity.plus.share

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class ShareSuccessManager {
    val isCalledBack = AtomicBoolean(true)
    var callback: MethodChannel.Result? = null
}
