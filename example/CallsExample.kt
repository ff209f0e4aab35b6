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

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallsExample {
    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE")
        val calls = JSONArray(File(path).readText())
        val dart = DartSide { event -> println("event ${event.channel}: ${event.value}") }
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
            val reply = dart.call(channel, method, arguments)
            if (reply.errorCode == null) println("reply $method: ${reply.value}")
            else println("reply $method error: ${reply.errorCode} ${reply.errorMessage.orEmpty()}")
            dart.runUntil(call.optLong("wait", 200)) { false }
        }
    }
}
