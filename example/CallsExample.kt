/*
 * Example: does the Dart side's part. It starts the real MainActivity under Robolectric, sends
 * the method calls listed in the JSON file given by -Dcalls, listens to every event channel that
 * the app opens, and prints each reply and each event as it comes.
 *
 * The file is a list of {"channel", "method", "arguments", "wait"}: wait is how many
 * milliseconds to let the app run after the call (default 200). An argument whose value is a
 * JSON list or object is sent as its JSON text, as Dart's jsonEncode does for these channels.
 *
 *   mvn -q test -Dtest=CallsExample -Dcalls=example/audio.json
 */
package com.tortator.xiaobu

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsExample {
    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE")
        val calls = JSONArray(File(path).readText())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val listened = HashSet<EventChannel.StreamHandler>()

        fun listenToNewChannels() {
            for ((name, handler) in messenger.streamHandlers()) {
                if (!listened.add(handler)) continue
                handler.onListen(null, object : EventChannel.EventSink {
                    override fun success(event: Any?) = println("event $name: $event")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("event $name error: $errorCode $errorMessage")
                    override fun endOfStream() = println("event $name: end of stream")
                })
            }
        }

        listenToNewChannels()
        for (index in 0 until calls.length()) {
            val call = calls.getJSONObject(index)
            val channel = call.getString("channel")
            val method = call.getString("method")
            val arguments = call.optJSONObject("arguments")?.let { json ->
                json.keys().asSequence().associateWith { key ->
                    when (val value = json.get(key)) {
                        is JSONArray, is JSONObject -> value.toString()
                        JSONObject.NULL -> null
                        else -> value
                    }
                }
            }
            println("call $channel.$method $arguments")
            messenger.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply $method: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("reply $method error: $errorCode $errorMessage")
                override fun notImplemented() = println("reply $method: not implemented")
            })
            listenToNewChannels()
            runFor(call.optLong("wait", 200))
        }
    }

    /** Lets background threads work and the main looper run, its clock moving with real time. */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        } while (System.currentTimeMillis() < end)
    }
}
