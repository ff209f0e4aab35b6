/*
 * Bridges a Flutter method channel to an AliyunUploader. Dart calls init to open a per-id event
 * channel, initOSSClient to parse credentials and start an upload, and dispose to cancel the
 * upload and close the channel. Uploader callbacks are forwarded through sendEventMessage, tagged
 * with the current upload id. configureUpload must be called on the engine before any call can
 * arrive.
 */
package com.tortator.xiaobu

import android.content.Context

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UploadManager(
    context: Context,
    private val betterEvents: MutableMap<String, StreamEventChannel>,
    private val sendEventMessage: (String?, Int, String, String?) -> Unit,
) {
    private companion object {
        const val CHANNEL_NAME = "com.aliyun.upload"
        const val EVENT_CHANNEL_PREFIX = "com.aliyun.upload.events."
        const val DEFAULT_ID = "main"

        const val METHOD_INIT = "init"
        const val METHOD_INIT_OSS = "initOSSClient"
        const val METHOD_DISPOSE = "dispose"

        const val EVENT_UPLOAD_COMPLETED = 0
        const val EVENT_UPLOAD_SUCCESS = 1

        /**
         * Both replies succeed at the channel level, so Dart must read code: 0 means ok and 1
         * means error.
         */
        fun okReply(message: String): Map<String, Any?> = mapOf("code" to 0, "message" to message)

        fun errorReply(message: String): Map<String, Any?> = mapOf("code" to 1, "message" to message)
    }

    private val appContext: Context = context.applicationContext
    private var uploader: AliyunUploader? = null
    /**
     * Events are tagged with the id set by the most recent initOSSClient, not with the id of the
     * upload that raised them.
     */
    private var currentUploadId: String = DEFAULT_ID

    fun configureUpload(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            handleCall(flutterEngine, call, result)
        }
    }

    private fun registerEventChannel(
        engine: FlutterEngine,
        id: String,
    ) {
        // Ends any channel already registered under this id, so its Dart listener gets
        // end-of-stream before a new channel takes over the same name.
        betterEvents.remove(id)?.endOfStream()
        betterEvents[id] = StreamEventChannel(
            engine.dartExecutor.binaryMessenger,
            EVENT_CHANNEL_PREFIX + id,
        )
    }

    private fun closeEventChannel(id: String) {
        betterEvents.remove(id)?.endOfStream()
    }

    /**
     * Builds the uploader on the first upload and caches it, so later uploads reuse the same
     * instance and delegate.
     */
    private fun ensureUploader(): AliyunUploader {
        return uploader ?: AliyunUploader(
            appContext,
            object : AliyunUploaderDelegate {
                override fun uploadCompleted() {
                    // currentUploadId is read when the callback fires, not when the delegate is
                    // created.
                    sendEventMessage(currentUploadId, EVENT_UPLOAD_COMPLETED, "", "upload completed")
                }

                override fun uploadFailed(code: Int) {
                    sendEventMessage(currentUploadId, code, "", "upload failed")
                }

                override fun uploadSuccess(filePath: String) {
                    sendEventMessage(currentUploadId, EVENT_UPLOAD_SUCCESS, filePath, "upload success")
                }
            },
        ).also { uploader = it }
    }

    private fun handleCall(
        engine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            METHOD_INIT -> {
                val id = call.argument<String>("id") ?: DEFAULT_ID
                registerEventChannel(engine, id)
                result.success(okReply("success"))
            }

            METHOD_INIT_OSS -> {
                // A missing ossInfo becomes an empty string, which parses to null; the error reply
                // is sent only on blank or unparseable input.
                val info = call.argument<String>("ossInfo").orEmpty().toOSSBasicInfo()
                if (info == null) {
                    result.success(errorReply("init oss error"))
                    return
                }

                // Replies before starting, so Dart learns how the upload went only through events.
                result.success(okReply("start"))
                startUpload(call, info)
            }

            METHOD_DISPOSE -> {
                // Cancels the single shared uploader whichever id is disposed, and keeps the
                // instance for reuse.
                uploader?.cancelUpload()
                val id = call.argument<String>("id") ?: currentUploadId
                closeEventChannel(id)
                result.success(okReply("disposed"))
            }

            else -> result.notImplemented()
        }
    }

    private fun startUpload(
        call: MethodCall,
        info: OSSBasicInfo,
    ) {
        currentUploadId = call.argument<String>("id") ?: DEFAULT_ID
        // urls arrives as a JSON array string; malformed JSON gives an empty list, not an error
        // reply.
        val urls = call.argument<String>("urls").orEmpty().toYiCaiList()
        val bucketName = call.argument<String>("bucketName")
        val preName = call.argument<String>("preName")
        ensureUploader().initUploader(info, urls, bucketName, preName)
    }
}
