/*
 * The app's start: the Flutter activity whose engine gets the download, upload and audio channels.
 * The download and upload managers share one map of event channels by id, and one function that
 * sends that id's channel an event with a code, data and message.
 */
package com.tortator.xiaobu

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val betterEvents = HashMap<String, StreamEventChannel>()
        val sendEventMessage: (String?, Int, String?, String?) -> Unit = { id, code, data, message ->
            betterEvents[id]?.success(mapOf("code" to code, "data" to data, "message" to message))
        }
        DownloadManager(this, betterEvents, sendEventMessage).configureDownload(flutterEngine)
        UploadManager(this, betterEvents, sendEventMessage).configureUpload(flutterEngine)
        NativeAudioManager(this).configure(flutterEngine)
    }
}
