/*
 * Connects a Flutter method channel to AliyunDownloader and forwards the downloader's events to
 * Dart. configureDownload installs handleCall on the channel. init registers an event channel for
 * an id in the shared betterEvents map, and initOSSClient replies at once and then starts a
 * download. stop and dispose end the downloader's work and close an event channel. The downloader
 * is created lazily and reused, and its delegate tags every event with currentDownloadId.
 */
package com.tortator.xiaobu

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 文件下载的桥接层管理类，负责 Flutter 与 Aliyun 下载业务的协调。
 */
class DownloadManager(
    context: Context,
    private val betterEvents: MutableMap<String, StreamEventChannel>,
    private val sendEventMessage: (String, Int, String?, String?) -> Unit
) {
    private companion object {
        const val CHANNEL_NAME = "com.aliyun.download"
        const val EVENT_CHANNEL_PREFIX = "com.aliyun.download.events."
        const val METHOD_INIT = "init"
        const val METHOD_INIT_OSS = "initOSSClient"
        const val METHOD_STOP = "stop"
        const val METHOD_DISPOSE = "dispose"
        const val DEFAULT_ID = "main"

        // 下载事件类型
        const val EVENT_DOWNLOAD_COMPLETED = 1
        /**
         * Event codes passed as the second argument of sendEventMessage by the downloader
         * delegate.
         */
        const val EVENT_DOWNLOAD_PAUSED = 2
        const val EVENT_DOWNLOAD_CANCELED = 3
        const val EVENT_DOWNLOAD_FAILED = 4

        /**
         * Reply maps sent to Dart: code 0 with okReply, code 1 with errorReply.
         */
        fun okReply(message: String): Map<String, Any?> =
            mapOf("code" to 0, "message" to message)

        fun errorReply(message: String): Map<String, Any?> =
            mapOf("code" to 1, "message" to message)
    }

    private val appContext: Context = context.applicationContext
    private var downloader: AliyunDownloader? = null
    /**
     * Read when each delegate callback fires, so a newer initOSSClient call changes the id on
     * events still coming from an earlier download.
     */
    private var currentDownloadId: String = DEFAULT_ID

    /** 按业务 id 注册事件通道，同 id 重复注册会先关闭旧流再替换 */
    private fun registerEventChannel(engine: FlutterEngine, id: String) {
        // An existing stream for the same id is ended before the new channel replaces it.
        betterEvents.remove(id)?.endOfStream()
        betterEvents[id] = StreamEventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL_PREFIX + id)
    }

    /** 关闭并移除指定 id 的事件通道 */
    private fun closeEventChannel(id: String) {
        betterEvents.remove(id)?.endOfStream()
    }

    /** 懒创建 Downloader，委托回调统一经事件通道转发给 Dart */
    private fun ensureDownloader(): AliyunDownloader = downloader ?: AliyunDownloader(
        appContext,
        object : AliyunDownloaderDelegate {
            override fun onPauseDownload() {
                sendEventMessage(currentDownloadId, EVENT_DOWNLOAD_PAUSED, null, "download pause")
            }

            override fun onDownloadCompleted(filePath: String) {
                sendEventMessage(currentDownloadId, EVENT_DOWNLOAD_COMPLETED, filePath, "download success")
            }

            override fun onCancel() {
                sendEventMessage(currentDownloadId, EVENT_DOWNLOAD_CANCELED, null, "cancel download")
            }

            // The error and the failed URL are passed as the third and fourth arguments.
            override fun onDownloadFailed(error: String, url: String?) {
                sendEventMessage(currentDownloadId, EVENT_DOWNLOAD_FAILED, error, url)
            }
        }
    ).also { downloader = it }

    /** 将请求分发给对应处理，并把结果回传给 Flutter */
    private fun handleCall(engine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_INIT -> {
                val id = call.argument<String>("id") ?: DEFAULT_ID
                registerEventChannel(engine, id)
                result.success(okReply("success"))
            }

            // Replies before starting, so Dart receives "start" even if the download later fails;
            // outcomes arrive through the event channel.
            METHOD_INIT_OSS -> {
                result.success(okReply("start"))
                startDownload(call)
            }

            METHOD_STOP -> {
                // stop destroys the downloader and dispose cancels its task; neither clears the
                // field, so ensureDownloader keeps returning this instance.
                downloader?.destroy()
                // Without an id argument, the channel of the latest download is closed.
                closeEventChannel(call.argument<String>("id") ?: currentDownloadId)
                result.success(okReply("stopped"))
            }

            METHOD_DISPOSE -> {
                downloader?.cancelTask()
                closeEventChannel(call.argument<String>("id") ?: currentDownloadId)
                result.success(okReply("disposed"))
            }

            else -> result.notImplemented()
        }
    }

    /** 把下载请求参数转交给下载器执行 */
    private fun startDownload(call: MethodCall) {
        // Set before the downloader starts, so its events carry this id.
        currentDownloadId = call.argument<String>("id") ?: DEFAULT_ID
        // A null urls string becomes empty before toYiCaiList; folderPath defaults to "" while
        // bucketName may stay null.
        ensureDownloader().initOSSClient(
            call.argument<String>("urls").orEmpty().toYiCaiList(),
            call.argument<String>("bucketName"),
            call.argument<String>("folderPath").orEmpty()
        )
    }

    /** 配置下载相关的方法通道 */
    fun configureDownload(flutterEngine: FlutterEngine) {
        // Each call is handled with this engine, whose messenger also backs the event channels
        // registered by init.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
            .setMethodCallHandler { call, result -> handleCall(flutterEngine, call, result) }
    }
}
