/*
 * Wraps a Flutter EventChannel so native code can push events to Dart. The sink is stored when
 * Dart starts listening and cleared when it cancels. Every send goes through the nullable sink, so
 * events sent while nobody listens are dropped without error.
 */
package com.tortator.xiaobu

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class StreamEventChannel(
    messenger: BinaryMessenger,
    channelName: String,
) {
    private val channel: EventChannel = EventChannel(messenger, channelName)
    private var eventSink: EventChannel.EventSink? = null

    init {
        // Registering in init lets the channel accept listen requests as soon as the object
        // exists.
        channel.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            }
        )
    }

    fun success(event: Any) {
        eventSink?.success(event)
    }

    fun endOfStream() {
        eventSink?.endOfStream()
    }

    fun error(code: String, message: String?, payload: Any?) {
        eventSink?.error(code, message, payload)
    }
}
