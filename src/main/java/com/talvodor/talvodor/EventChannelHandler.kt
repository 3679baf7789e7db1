/*
 * Routes Flutter event-stream subscriptions to the activity: channel id 0 carries the
 * telemetry/log stream, and any other id carries ping progress.
 */
package com.talvodor.talvodor

import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.launch

class EventChannelHandler(
    private val toChan: MainActivity,
    private val eventChannel: Int,
) : EventChannel.StreamHandler {
    override fun onListen(args: Any?, sink: EventChannel.EventSink) {
        if (eventChannel == 0) {
            toChan.eventSink = sink
            // Streaming starts only while the activity is at least STARTED, and any earlier job is
            // cancelled first so only one runs.
            if (toChan.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                toChan.telemetryJob?.cancel()
                toChan.telemetryJob = toChan.mainScope.launch { XrayLogsReader(toChan, 0).pollStatus(this) }
            }
        } else {
            toChan.pingProgressSink = sink
        }
    }

    override fun onCancel(args: Any?) {
        if (eventChannel == 0) {
            toChan.telemetryJob?.cancel()
            toChan.telemetryJob = null
            // Cleared so later sends skip the closed stream.
            toChan.eventSink = null
        } else {
            toChan.pingProgressSink = null
        }
    }
}
