/*
 * Uploads a batch of local files to OSS using STS temporary credentials, and reports each result
 * and the end of the batch through AliyunUploaderDelegate. initUploader cleans the path list,
 * builds an OSSClient and a Session, and swaps the Session in as current. It then cancels tasks
 * left from the previous session and calls uploadOne for each path. Each path leads to settle,
 * either from the SDK callback or from a local failure, and settle counts a result only while its
 * session is still current. The session field, runningTasks and settledCount are guarded by lock.
 */
package com.tortator.xiaobu

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File

/**
 * OSS 文件上传处理。根据 STS 临时凭证初始化，多路文件并发上传。
 *
 * - 上传结果通过 [AliyunUploaderDelegate] 上报，success 携带文件路径，failed 携带错误码；
 * - completed 表示本批已全部终结，由最后一个 settle 的 worker 触发（计数到达 totalCount）；
 * - 本类不删除本地文件。
 */
class AliyunUploader(
    context: Context,
    private var delegate: AliyunUploaderDelegate? = null
) {

    companion object {
        private const val TAG = "AliyunUploader"

        /** uploadFailed 错误码：urls 数组为空 */
        const val CODE_EMPTY_RESOURCE = 2
        /** uploadFailed 错误码：临时凭证不完整或初始化 OSS 失败 */
        const val CODE_AUTH_FAILED = 3
        /** uploadFailed 错误码：单个文件上传失败 */
        const val CODE_UPLOAD_FAILED = 4

        /**
         * REGION is set on the client in createClient; BUCKET is used when initUploader receives a
         * blank bucket.
         */
        private const val REGION = "cn-shenzhen"
        private const val ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com"
        private const val BUCKET = "xiaobu-open"
        /** 默认上传前缀 */
        private const val UPLOAD_PREFIX = "task/xb"

        /**
         * Headers put on every PutObjectRequest in uploadOne, marking each object private with
         * standard storage class.
         */
        private const val HEADER_OBJECT_ACL = "x-oss-object-acl"
        private const val ACL_PRIVATE = "private"
        private const val HEADER_STORAGE_CLASS = "x-oss-storage-class"
        private const val STORAGE_STANDARD = "Standard"

        /**
         * Applied to ClientConfiguration in createClient: one retry on error and 30 000 ms connect
         * and socket timeouts.
         */
        private const val MAX_ERROR_RETRY = 1
        private const val TIMEOUT_MS = 30 * 1000
        /** 最大并发请求数 */
        private const val MAX_CONCURRENT_TASKS = 5
    }

    /** 单次上传会话的上下文 */
    class Session(
        val client: OSSClient,
        val bucket: String,
        val prefix: String,
        val totalCount: Int
    ) {
        /**
         * Changed only under lock in settle; uploadCompleted is triggered when it reaches
         * totalCount.
         */
        var settledCount: Int = 0
    }

    /** appContext 用于持有 Application 级 Context，规避 Activity Context 内存泄漏 */
    private val appContext: Context = context.applicationContext
    /**
     * Guards session, runningTasks and settledCount; delegate callbacks and task.cancel run
     * outside it.
     */
    private val lock = Any()

    @Volatile
    private var session: Session? = null

    /** 当前进行中的上传任务（key = 文件路径），用于 cancelUpload 中断 */
    private val runningTasks = HashMap<String, OSSAsyncTask<*>>()

    /**
     * 拼接 OSS 对象 key：`{prefix}/{fileName}`。prefix 为空时直接返回文件名。
     */
    private fun buildObjectKey(prefix: String, fileName: String): String {
        // Example: prefix " /task/xb/ " becomes "task/xb", so file "a.mp3" gives "task/xb/a.mp3";
        // prefix "/" becomes empty and gives just "a.mp3".
        val cleanPrefix = prefix.trim().trim('/')
        return if (cleanPrefix.isEmpty()) fileName else "$cleanPrefix/$fileName"
    }

    /** 根据 STS 临时凭证构建 OSSClient */
    private fun createClient(info: OSSBasicInfo): OSSClient {
        val conf = ClientConfiguration().apply {
            maxErrorRetry = MAX_ERROR_RETRY
            connectionTimeout = TIMEOUT_MS
            socketTimeout = TIMEOUT_MS
            maxConcurrentRequest = MAX_CONCURRENT_TASKS
        }
        // Null parts become empty strings; initUploader reaches this only after info.isValid() has
        // passed.
        val credentialProvider = OSSStsTokenCredentialProvider(
            info.accessKeyId ?: "",
            info.accessKeySecret ?: "",
            info.securityToken ?: ""
        )
        // The system property xiaobu.oss.endpoint points the client at another server.
        val endpoint = System.getProperty("xiaobu.oss.endpoint", ENDPOINT)
        return OSSClient(appContext, endpoint, credentialProvider, conf).apply {
            setRegion(REGION)
        }
    }

    /**
     * 取消上传任务并安全释放 [runningTasks]。
     */
    private fun releaseSession(oldSession: Session?) {
        // Snapshot and clear under lock, then cancel outside it, so task.cancel and any callback
        // it triggers run without holding lock.
        val toCancel: List<OSSAsyncTask<*>>
        synchronized(lock) {
            toCancel = runningTasks.values.toList()
            runningTasks.clear()
        }
        if (oldSession != null) {
            Log.i(TAG, "中断 ${toCancel.size} 个未完成的上传任务")
        }
        for (task in toCancel) {
            // A failing cancel is logged and the loop continues with the remaining tasks.
            try {
                task.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "取消上传任务失败", e)
            }
        }
    }

    /**
     * 处理上传任务的最终结果。仅在 session 仍然是传入会话时累加计数，避免被并发的 cancelUpload 误判。
     *
     * 先回调单个文件结果，再在计数到达 totalCount 时触发 uploadCompleted。
     */
    private fun settle(target: Session, filePath: String, succeeded: Boolean) {
        val isLast: Boolean
        synchronized(lock) {
            // Results from a replaced or cancelled session return here with no delegate call, so
            // they never touch the new session's count.
            if (target !== session) return
            runningTasks.remove(filePath)
            target.settledCount += 1
            // Example: with totalCount 3, the third settle raises settledCount to 3 and sets
            // isLast.
            isLast = target.settledCount >= target.totalCount
        }
        // The per-file callback comes before uploadCompleted, outside lock and possibly on an SDK
        // thread.
        if (succeeded) delegate?.uploadSuccess(filePath)
        else delegate?.uploadFailed(CODE_UPLOAD_FAILED)

        if (isLast) delegate?.uploadCompleted()
    }

    /** 原子对换当前会话，返回旧会话（null 表示原本为空） */
    private fun swapSession(newSession: Session?): Session? = synchronized(lock) {
        val old = session
        session = newSession
        old
    }

    /** 上传单个文件，完成后通过 [settle] 回调上层 */
    private fun uploadOne(target: Session, filePath: String) {
        val file = File(filePath)
        // A missing path or a directory is settled as a failure at once, so it still counts toward
        // totalCount.
        if (!file.isFile) {
            Log.w(TAG, "待上传文件不存在: $filePath")
            settle(target, filePath, succeeded = false)
            return
        }

        // Only the file name joins the prefix, so two paths with the same file name map to the
        // same object key.
        val objectKey = buildObjectKey(target.prefix, file.name)
        val request = PutObjectRequest(target.bucket, objectKey, Uri.fromFile(file)).apply {
            metadata = ObjectMetadata().apply {
                setHeader(HEADER_OBJECT_ACL, ACL_PRIVATE)
                setHeader(HEADER_STORAGE_CLASS, STORAGE_STANDARD)
            }
        }

        val callback = object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Log.d(TAG, "上传成功: $filePath")
                settle(target, filePath, succeeded = true)
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                Log.e(TAG, "上传失败: $filePath, client=${clientException?.message}, service=${serviceException?.message}")
                settle(target, filePath, succeeded = false)
            }
        }

        try {
            // The task is registered only after submission, so cancelUpload can reach it through
            // runningTasks.
            val task = target.client.asyncPutObject(request, callback)
            synchronized(lock) {
                // 防御 cancelUpload 与登记时序：登记前若已被换代则放弃
                if (target === session) {
                    runningTasks[filePath] = task
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "提交上传任务失败: $filePath", e)
            // A submission that throws is settled as failed, which keeps the count able to reach
            // totalCount.
            settle(target, filePath, succeeded = false)
        }
    }

    /**
     * 取消当前上传任务（含所有并发的 OSSAsyncTask）。不触发 delegate 回调。
     */
    fun cancelUpload() {
        // Swapping to null first makes every later settle of the old batch return early, so no
        // delegate call follows.
        val old = swapSession(null)
        releaseSession(old)
        Log.i(TAG, "取消上传")
    }

    /**
     * 使用临时凭证初始化并开始上传。
     *
     * 成功/失败最终都通过 delegate 回调。
     *
     * @param info 临时凭证基础信息
     * @param urls 本地文件路径列表
     * @param bucket 可选 bucket 覆盖;为空走默认。
     * @param prefix 可选 prefix 覆盖;为空走默认 `task/xb`。
     */
    fun initUploader(info: OSSBasicInfo, urls: List<String>, bucket: String?, prefix: String?) {
        // 去空白、去空行、去重
        val cleanUrls = urls.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        // Example: [" a ", "a", ""] becomes ["a"] with totalCount 1; removing duplicates also
        // keeps the path keys of runningTasks one per upload.
        if (cleanUrls.isEmpty()) {
            delegate?.uploadFailed(CODE_EMPTY_RESOURCE)
            return
        }

        if (!info.isValid()) {
            Log.e(TAG, "OSS 临时凭证不完整，上传终止")
            delegate?.uploadFailed(CODE_AUTH_FAILED)
            return
        }

        // A failure here returns before swapSession, so a batch already in progress keeps running.
        val client: OSSClient = try {
            createClient(info)
        } catch (e: Exception) {
            Log.e(TAG, "OSS 客户端初始化失败", e)
            delegate?.uploadFailed(CODE_AUTH_FAILED)
            return
        }

        val newSession = Session(
            client = client,
            bucket = bucket?.takeIf { it.isNotBlank() } ?: BUCKET,
            prefix = prefix?.takeIf { it.isNotBlank() } ?: UPLOAD_PREFIX,
            totalCount = cleanUrls.size
        )

        // 先原子切换会话，再释放旧会话的 runningTasks。
        // 切换时旧会话仍持有 OSSAsyncTask；releaseSession 取消后清空 runningTasks，避免旧 worker 与新会话交叉。
        val old = swapSession(newSession)
        // Tasks of the old batch are cancelled only after the new session is current, so their
        // late results fail the identity check in settle.
        if (old != null) releaseSession(old)

        Log.i(TAG, "开始上传 count=${cleanUrls.size} bucket=${newSession.bucket} prefix=${newSession.prefix}")
        // Submissions run in order on the calling thread; callbacks may arrive before the loop
        // ends, which settle handles under lock.
        for (url in cleanUrls) uploadOne(newSession, url)
    }
}
