/*
 * Routes Flutter event-stream subscriptions to the activity: channel id 0 carries the
 * telemetry/log stream, and any other id carries ping progress.
 */
package com.talvodor.talvodor

import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.launch

class EventChannelHandler(
    private val activity: MainActivity,
    private val eventChannel: Int,
) : EventChannel.StreamHandler {
    override fun onListen(args: Any?, sink: EventChannel.EventSink) {
        if (eventChannel == 0) {
            activity.eventSink = sink
            // Streaming starts only while the activity is at least STARTED, and any earlier job is
            // cancelled first so only one runs.
            if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                activity.telemetryJob?.cancel()
                activity.telemetryJob = activity.mainScope.launch { XrayLogsReader(activity, 0).pollStatus(this) }
            }
        } else {
            activity.pingProgressSink = sink
        }
    }

    override fun onCancel(args: Any?) {
        if (eventChannel == 0) {
            activity.telemetryJob?.cancel()
            activity.telemetryJob = null
            // Cleared so later sends skip the closed stream.
            activity.eventSink = null
        } else {
            activity.pingProgressSink = null
        }
    }
}
