/*
 * Bridges a Flutter method channel and event channel to NativeAudioEngine. configure must run
 * first: it creates both channels, initialises the engine, registers this object as its listener
 * and only then installs handleCall. Each incoming call is dispatched by name, with missing
 * arguments given defaults. The call is then forwarded to the engine and answered with a
 * code/message map, and any exception is returned as AUDIO_ERROR. Engine callbacks become maps and
 * are posted on the main thread as {event, data} on the event stream, while NativeAudioService is
 * started on play or auto-play and stopped on dispose.
 */
package com.tortator.xiaobu

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

class NativeAudioManager(
    private val context: Context
) : NativeAudioEngine.Listener {
    private companion object {
        const val METHOD_CHANNEL = "com.huiban.native.audio"
        const val EVENT_CHANNEL = "com.huiban.native.audio.events"
        const val METHOD_INITIALIZE = "initialize"
        const val METHOD_SET_QUEUE = "setQueue"
        const val METHOD_UPDATE_QUEUE = "updateQueue"
        const val METHOD_SEEK_TO_INDEX = "seekToIndex"
        const val METHOD_PLAY = "play"
        const val METHOD_PAUSE = "pause"
        const val METHOD_STOP = "stop"
        const val METHOD_NEXT = "next"
        const val METHOD_PREVIOUS = "previous"
        const val METHOD_SEEK_TO = "seekTo"
        const val METHOD_SET_SPEED = "setSpeed"
        const val METHOD_SET_PLAY_MODE = "setPlayMode"
        const val METHOD_UPDATE_COLLECT_ID = "updateCollectId"
        const val METHOD_GET_STATE = "getState"
        const val METHOD_DISPOSE = "dispose"

        /**
         * Reply maps carry a numeric code, 0 here and 1 from error, plus a message, so the Dart
         * side can branch on the code rather than on an exception.
         */
        fun ok(message: String = "ok") = mapOf(
            "code" to 0,
            "message" to message
        )

        fun error(message: String) = mapOf(
            "code" to 1,
            "message" to message
        )
    }

    /**
     * postEvent posts through this handler, so every event is emitted on the main thread whichever
     * thread the engine callback runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var methodChannel: MethodChannel? = null
    private var eventChannel: StreamEventChannel? = null

    /**
     * The event channel is assigned before the listener is registered so early callbacks are not
     * dropped by postEvent's null-safe call. The method handler is set last so no call can reach
     * handleCall before the engine is initialised.
     */
    fun configure(engine: FlutterEngine) {
        eventChannel = StreamEventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL)
        methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        NativeAudioEngine.init(context)
        NativeAudioEngine.setListener(this)
        methodChannel?.setMethodCallHandler(::handleCall)
    }

    /**
     * Exceptions are logged and swallowed so a refused startService does not fail a call whose
     * engine change has already been applied.
     */
    private fun ensureService() {
        try {
            context.startService(Intent(context, NativeAudioService::class.java))
            Log.d("NativeAudio", "ensureService: startService sent")
        } catch (e: Exception) {
            Log.e("NativeAudio", "ensureService failed", e)
        }
    }

    /**
     * Every branch answers result exactly once, either with success, notImplemented, or the error
     * in the catch block.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                METHOD_INITIALIZE -> {
                    NativeAudioEngine.getPlayer(context)
                    result.success(ok())
                }

                METHOD_SET_QUEUE -> {
                    // A missing list is treated as an empty JSON array, while malformed JSON
                    // throws from JSONArray and is reported as AUDIO_ERROR.
                    val json = call.argument<String>("list") ?: "[]"
                    val list = parseSongs(json)
                    // startIndex counts entries of the JSON array; the songs kept before it give
                    // its position in the parsed list.
                    val startIndex = parseSongs(json, call.argument<Int>("startIndex") ?: 0).size
                    val autoPlay = call.argument<Boolean>("autoPlay") ?: true  // 默认自动播放

                    // 设置队列并传递autoPlay参数
                    NativeAudioEngine.setQueue(list, startIndex, autoPlay)

                    // 如果需要自动播放，确保服务启动
                    if (autoPlay) {
                        ensureService()
                    }

                    result.success(ok())
                }

                METHOD_UPDATE_QUEUE -> {
                    val list = parseSongs(call.argument<String>("list") ?: "[]")
                    NativeAudioEngine.updateQueue(list)
                    result.success(ok())
                }

                METHOD_SEEK_TO_INDEX -> {
                    // A missing index falls back to 0, the first song.
                    val index = call.argument<Int>("index") ?: 0
                    NativeAudioEngine.seekToIndex(index)
                    result.success(ok())
                }

                METHOD_PLAY -> {
                    NativeAudioEngine.play()
                    // The service is requested after the engine is told to play, on every play
                    // call.
                    ensureService()
                    result.success(ok())
                }

                METHOD_PAUSE -> {
                    NativeAudioEngine.pause()
                    result.success(ok())
                }

                METHOD_STOP -> {
                    NativeAudioEngine.stop()
                    result.success(ok())
                }

                METHOD_NEXT -> {
                    NativeAudioEngine.nextSong()
                    result.success(ok())
                }

                METHOD_PREVIOUS -> {
                    NativeAudioEngine.previousSong()
                    result.success(ok())
                }

                METHOD_SEEK_TO -> {
                    // Read as Number because a Dart int may arrive as Integer or Long. For
                    // example, 1500 from either becomes 1500L, and a missing position means 0.
                    val position = call.argument<Number>("position")?.toLong() ?: 0L
                    NativeAudioEngine.seekTo(position)
                    result.success(ok())
                }

                METHOD_SET_SPEED -> {
                    // Number accepts a Dart double or int, so 1 and 1.0 both become 1f, and a
                    // missing speed means 1f.
                    val speed = call.argument<Number>("speed")?.toFloat() ?: 1f
                    NativeAudioEngine.setSpeed(speed)
                    result.success(ok())
                }

                METHOD_UPDATE_COLLECT_ID -> {
                    // A missing collectId defaults to 0, which matches parseSongs' default.
                    val collectId = call.argument<Int>("collectId") ?: 0
                    NativeAudioEngine.updateCollectId(collectId)
                    result.success(ok())
                }

                METHOD_SET_PLAY_MODE -> {
                    NativeAudioEngine.setPlayMode(
                        NativePlayMode.from(call.argument<String>("mode"))
                    )
                    result.success(ok())
                }

                // Unlike the other branches, this one replies with the state map itself rather
                // than an ok map.
                METHOD_GET_STATE -> result.success(snapshotMap(NativeAudioEngine.stateSnapshot()))

                // The service is stopped before the engine is released.
                METHOD_DISPOSE -> {
                    stopService()
                    NativeAudioEngine.release()
                    result.success(ok())
                }

                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            // The exception message is passed through, or "unknown error" when it has none, with
            // no details payload.
            result.error("AUDIO_ERROR", error.message ?: "unknown error", null)
        }
    }

    private fun stopService() {
        // Failures are ignored so dispose can still release the engine.
        try { context.stopService(Intent(context, NativeAudioService::class.java)) } catch (_: Exception) {}
    }

    /**
     * Each listener callback only labels the payload with an event name and defers to postEvent.
     */
    override fun onPosition(snapshot: NativeAudioSnapshot) = postEvent("position", snapshotMap(snapshot))

    override fun onState(snapshot: NativeAudioSnapshot) = postEvent("state", snapshotMap(snapshot))

    override fun onSongChanged(snapshot: NativeAudioSnapshot) = postEvent("songChanged", snapshotMap(snapshot))

    override fun onError(message: String) = postEvent("error", mapOf("message" to message))

    /**
     * Entries that are not objects are skipped, blank URLs are dropped, and songs left with no URL
     * are dropped entirely. For example, [{"id":"a","urls":["","u1"]},{"id":"b","urls":[]}] yields
     * one song, a, with urls [u1]. Positions in the result can therefore differ from those in the
     * JSON array. Only the first [count] entries are read.
     */
    private fun parseSongs(json: String, count: Int = Int.MAX_VALUE): List<NativeSong> {
        val array = JSONArray(json)
        val songs = ArrayList<NativeSong>(array.length())
        for (index in 0 until minOf(array.length(), count)) {
            val item = array.optJSONObject(index) ?: continue
            val urlsArray = item.optJSONArray("urls") ?: JSONArray()
            val urls = ArrayList<String>(urlsArray.length())
            for (urlIndex in 0 until urlsArray.length()) {
                val url = urlsArray.optString(urlIndex)
                if (url.isNotBlank()) {
                    urls.add(url)
                }
            }
            if (urls.isEmpty()) {
                continue
            }
            songs.add(
                NativeSong(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    cover = item.optString("cover").let { value ->
                        if (value.isBlank() || value == "null") null else value
                    },
                    urls = urls,
                    collectId = item.optInt("collectId", 0)
                )
            )
        }
        return songs
    }

    /**
     * speed is widened to Double so it crosses the channel as a Dart double.
     */
    private fun snapshotMap(snapshot: NativeAudioSnapshot): Map<String, Any?> =
        mapOf(
            "playing" to snapshot.playing,
            "position" to snapshot.position,
            "duration" to snapshot.duration,
            "buffered" to snapshot.buffered,
            "songIndex" to snapshot.songIndex,
            "linkIndex" to snapshot.linkIndex,
            "linkCount" to snapshot.linkCount,
            "songId" to snapshot.songId,
            "title" to snapshot.title,
            "cover" to snapshot.cover,
            "collectId" to snapshot.collectId,
            "speed" to snapshot.speed.toDouble(),
            "mode" to snapshot.mode,
            "processingState" to snapshot.processingState,
            "error" to snapshot.error
        )

    /**
     * Before configure runs, eventChannel is null and the event is silently dropped.
     */
    private fun postEvent(event: String, payload: Map<String, Any?>) {
        mainHandler.post {
            eventChannel?.success(
                mapOf(
                    "event" to event,
                    "data" to payload
                )
            )
        }
    }
}
