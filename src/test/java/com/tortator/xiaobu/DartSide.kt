/*
 * Test helper: the Dart side of the channels. It starts MainActivity, calls methods through the
 * engine's messenger, listens to every event channel the app opens and runs the main looper.
 * onEvent sees each event as it comes.
 */
package com.tortator.xiaobu

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DartSide(private val onEvent: (Event) -> Unit = {}) {
    /** A reply: the success value, or the error code, or "notImplemented". */
    data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null)

    data class Event(val channel: String, val value: Any?)

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val listened = HashSet<EventChannel.StreamHandler>()
    val events = CopyOnWriteArrayList<Event>()

    init {
        listen()
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        listen()
        return reply!!
    }

    private fun listen() {
        for ((name, handler) in messenger.streamHandlers()) {
            if (!listened.add(handler)) continue
            handler.onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = add(Event(name, event))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    add(Event(name, errorCode))
                override fun endOfStream() = add(Event(name, "endOfStream"))
            })
        }
    }

    private fun add(event: Event) {
        events.add(event)
        onEvent(event)
    }

    /** Event maps sent on one channel, in order. */
    fun eventsOn(channel: String): List<Map<*, *>> =
        events.filter { it.channel == channel }.mapNotNull { it.value as? Map<*, *> }

    /** Runs the main looper, its clock moving with real time, until done or the timeout. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
