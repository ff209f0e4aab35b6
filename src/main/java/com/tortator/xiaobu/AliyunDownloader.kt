/*
 * Downloads a list of URLs into a local folder, keeping at most five running at once and reporting
 * each finished file, or a failure, to a delegate on the main thread. initOSSClient cleans the
 * list, starts a new session and queues the URLs, then fillSlots moves URLs from the queue into
 * activeTasks and resumes their services outside the lock. Every task callback goes through
 * settle, so only the first outcome of a task in the current session counts. A success refills
 * free slots, while a failure, a rename error or a timeout past the retry limit aborts the whole
 * session. One lock guards all shared state, and the session number makes callbacks from older
 * tasks do nothing.
 */
package com.tortator.xiaobu

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.ArrayDeque

class AliyunDownloader(
    private val context: Context,
    private var delegate: AliyunDownloaderDelegate? = null
) {

    companion object {
        /**
         * Upper bound on activeTasks size, checked by fillSlots; queued URLs wait until settle
         * frees a slot.
         */
        private const val MAX_CONCURRENT_TASKS = 5
        /**
         * The first run counts as attempt 1, so a task is resumed after at most two timeouts and
         * the third timeout aborts the session.
         */
        private const val MAX_ATTEMPT_TIMES = 3
        private const val BUCKET_NAME = "books-info"
        private const val TAG = "AliyunDownloader"
        private const val TEMP_FILE_SUFFIX = ".tmp"
        private const val FALLBACK_FILE_PREFIX = "resource_"
    }

    class Task(
        val url: String,
        val service: DownloadService,
        val targetPath: String,
        val tempPath: String,
        val sessionId: Long,
    ) {
        var attempt: Int = 1
        /**
         * Set only by settle under the lock; once true, every later callback for this task is
         * ignored.
         */
        var settled: Boolean = false
    }

    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each Task copies this at creation, and any later increment makes that task stale, so settle,
     * onTaskTimeout and fillSlots skip it.
     */
    private var sessionId = 0L
    private var folderPath = ""
    private var bucketName = BUCKET_NAME
    private val pendingUrls = ArrayDeque<String>()
    /**
     * Keyed by URL, so a URL has at most one running task; insertion order is kept.
     */
    private val activeTasks = LinkedHashMap<String, Task>()

    private fun resolveFileName(url: String): String {
        return runCatching { Uri.parse(url).lastPathSegment }
            .getOrNull()
            ?.let { segment -> segment.substringAfterLast('/', segment) }
            ?.trim()
            .orEmpty()
            .ifEmpty { FALLBACK_FILE_PREFIX + Integer.toHexString(url.hashCode()) }
    }

    /**
     * Bumping the session under the lock before cancelling makes callbacks from the other running
     * tasks stale; only the failing task's temp file is deleted, and one failure is reported.
     */
    private fun abortSession(reason: String, task: Task?) {
        synchronized(lock) {
            sessionId++
            cancelAllLocked()
        }
        task?.let { deleteQuietly(File(it.tempPath)) }
        notifyFailure(reason, task?.url)
    }

    /**
     * Caller must hold lock; a cancel that throws is logged, so the remaining tasks are still
     * cancelled and both collections are cleared.
     */
    private fun cancelAllLocked() {
        activeTasks.values.forEach {
            try {
                it.service.cancel()
            } catch (e: Exception) {
                Log.e(TAG, "取消下载任务失败: ${it.url}", e)
            }
        }
        activeTasks.clear()
        pendingUrls.clear()
    }

    /** 在持锁状态下为某条 URL 组装 Task；不启动网络，仅创建下载器并绑定回调。 */
    private fun createTaskLocked(url: String): Task? {
        // Returns null before any session has set a folder; fillSlots then reports the URL as
        // failed.
        if (folderPath.isEmpty()) return null

        return try {
            val fileName = resolveFileName(url)
            val targetPath = folderPath + File.separator + fileName
            val tempPath = targetPath + TEMP_FILE_SUFFIX
            val request = DownloadRequest(
                sourceUrl = url,
                headUrl = "",
                downloadFilePath = tempPath,
                targetFilePath = targetPath
            )
            val task = Task(url, DownloadService(request), targetPath, tempPath, sessionId)
            // Callbacks capture the task itself, so settle can check its sessionId and settled
            // flag whenever they fire.
            request.onSuccess = { fromTempFile, filePath -> onTaskSuccess(task, fromTempFile, filePath) }
            request.onFailure = { error -> onTaskFailed(task, error) }
            request.onTimeout = { onTaskTimeout(task) }
            task
        } catch (e: Exception) {
            Log.e(TAG, "创建下载任务失败: $url", e)
            null
        }
    }

    private fun deleteQuietly(file: File) {
        try {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "临时文件删除失败: ${file.absolutePath}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "临时文件删除异常: ${file.absolutePath}", e)
        }
    }

    private fun fillSlots() {
        // 在 synchronized 内只做数据结构操作，已创建的 DownloadService 在锁外 resume
        var startLater: ArrayList<Task>? = null
        val badUrls = ArrayList<String>()
        synchronized(lock) {
            // With 8 queued URLs, this starts 5 and leaves 3 queued until settled tasks free their
            // slots.
            while (activeTasks.size < MAX_CONCURRENT_TASKS) {
                val url = pendingUrls.pollFirst() ?: break
                // 已在活动表中（实现里不应出现，但做防御）
                if (activeTasks.containsKey(url)) continue
                val task = createTaskLocked(url)
                if (task == null) {
                    badUrls.add(url)
                    continue
                }
                activeTasks[url] = task
                if (startLater == null) startLater = ArrayList()
                startLater.add(task)
            }
        }
        // Failures are reported after leaving the lock.
        badUrls.forEach { url ->
            notifyFailure("下载任务初始化失败", url)
        }
        startLater?.forEach { task ->
            val canStart = synchronized(lock) { !task.settled && task.sessionId == sessionId }
            if (canStart) task.service.resume()
        }
    }

    private fun notifyFailure(reason: String, url: String?) {
        Log.e(TAG, "下载失败: $reason, url=$url")
        mainHandler.post { delegate?.onDownloadFailed(reason, url) }
    }

    private fun notifySuccess(filePath: String) {
        mainHandler.post { delegate?.onDownloadCompleted(filePath) }
    }

    private fun onTaskFailed(task: Task, error: String) {
        if (!settle(task)) return
        abortSession(error.ifBlank { "下载失败" }, task)
    }

    private fun onTaskSuccess(task: Task, fromTempFile: Boolean, filePath: String) {
        if (!settle(task)) return

        if (!fromTempFile) {
            notifySuccess(task.targetPath)
            fillSlots()
            return
        }

        val tempFile = File(filePath)
        val targetFile = File(task.targetPath)
        // The file is moved from the temp path to the target before success is reported, and only
        // then is a slot refilled.
        if (renameTempFile(tempFile, targetFile)) {
            notifySuccess(task.targetPath)
            fillSlots()
        } else {
            abortSession("文件重命名失败", task)
        }
    }

    private fun onTaskTimeout(task: Task) {
        // 与 settle 一样在持同一把锁时判断，避免 resume 竞态；仅真正 resume 在锁外
        val shouldResume: Boolean
        synchronized(lock) {
            if (task.settled || task.sessionId != sessionId || task.attempt >= MAX_ATTEMPT_TIMES) {
                shouldResume = false
            } else {
                task.attempt++
                shouldResume = true
            }
        }
        if (shouldResume) {
            Log.w(TAG, "下载超时，第 ${task.attempt} 次尝试: ${task.url}")
            task.service.resume()
            return
        }
        // Once retries run out, settle still decides, so a result that already settled the task
        // makes this timeout do nothing.
        if (!settle(task)) return
        abortSession("当前网络不佳，请检查网络", task)
    }

    /**
     * A target that cannot be deleted is only logged, so the result then rests on renameTo alone.
     */
    private fun renameTempFile(source: File, target: File): Boolean {
        if (!source.isFile) {
            Log.e(TAG, "本地临时文件不存在: ${source.absolutePath}")
            return false
        }
        return try {
            if (target.exists() && !target.delete()) {
                Log.w(TAG, "旧文件删除失败: ${target.absolutePath}")
            }
            source.renameTo(target)
        } catch (e: Exception) {
            Log.e(TAG, "重命名文件失败: ${source.name} -> ${target.name}", e)
            false
        }
    }

    /**
     * Returns true for exactly one caller per task within its own session and frees the slot;
     * returns false for stale or already settled tasks.
     */
    private fun settle(task: Task): Boolean {
        return synchronized(lock) {
            if (task.settled || task.sessionId != sessionId) {
                false
            } else {
                task.settled = true
                activeTasks.remove(task.url)
                true
            }
        }
    }

    /**
     * Stops all tasks and empties the queue without calling the delegate.
     */
    fun cancelTask() {
        synchronized(lock) {
            sessionId++
            cancelAllLocked()
        }
    }

    fun destroy() {
        cancelTask()
        // Also drops delegate callbacks that were posted but have not run yet.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 新建下载会话：取消旧任务、递增 sessionId、重置并发，在队列上挂载 URL。
     * [bucketName] 为 null 或空白时回退默认桶 [BUCKET_NAME]；
     */
    fun initOSSClient(urls: List<String>, bucketName: String?, folderPath: String) {
        // Trims, drops blanks and removes duplicates, so ["a ", "a", ""] becomes ["a"].
        val cleaned = urls.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (cleaned.isEmpty()) {
            notifyFailure("下载资源为空", null)
            return
        }

        val dirSource = File(folderPath.trim())
        if (folderPath.isBlank() || !dirSource.isDirectory) {
            notifyFailure("下载路径不存在，请重试", null)
            return
        }

        synchronized(lock) {
            // The old session's tasks are cancelled before the new session number is taken, and
            // the folder is stored as an absolute path.
            cancelAllLocked()
            sessionId++
            this.folderPath = dirSource.absolutePath
            this.bucketName = bucketName?.takeIf { it.isNotBlank() } ?: BUCKET_NAME
            pendingUrls.addAll(cleaned)
        }

        Log.i(TAG, "开始下载 count=${cleaned.size} bucket=${this.bucketName} dir=${dirSource.absolutePath}")
        fillSlots()
    }
}
