/*
 * Downloads one request's URL into its temp file on the IO dispatcher, resuming from the temp
 * file's current length with a Range header, and reports the result through the request's
 * callbacks. resume launches performDownload, which runs transfer and copyToTempFile to stream the
 * body, then dispatch turns the resulting Outcome into exactly one callback. pause cancels the
 * running job but keeps the temp file; cancel also cancels the scope and deletes that file.
 * downloadJob is the shared state that each resume replaces.
 */
package com.tortator.xiaobu

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 基于 [CoroutineScope] 的文件下载服务，负责按 [DownloadRequest] 描述的参数
 * 完成 HTTP 下载、断点续传以及进度/结果回调。
 *
 * 实际的网络 IO 在 Dispatchers.IO 上执行，[cancel] 会取消内部作业并删除临时文件。
 */
class DownloadService(private val request: DownloadRequest) {

  /**
   * With a SupervisorJob, a failed download job does not cancel the scope, so resume can launch
   * again afterwards; after cancel() the scope itself is cancelled.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Volatile so a job stored by resume on one thread is seen by pause or cancel called from
   * another.
   */
  @Volatile
  private var downloadJob: Job? = null

  /**
   * 下载阶段的终止结果：表示一次下载最终以何种方式收敛。
   */
  private sealed interface Outcome {
    data class Completed(val path: String, val fromTempFile: Boolean) : Outcome

    data class Failed(val message: String) : Outcome

    object Timeout : Outcome
  }

  /** 取消下载、关闭内部作用域并删除临时文件 */
  fun cancel() {
    downloadJob?.cancel()
    scope.cancel()
    deleteQuietly(File(request.downloadFilePath))
  }

  /** 暂停下载，临时文件保留以便之后续传 */
  fun pause() {
    downloadJob?.cancel()
  }

  /** 重新发起下载，已有临时文件时通过 Range 头从其末尾续传 */
  fun resume() {
    downloadJob?.cancel()
    // The previous job is cancelled first; it stops at its next chunk check, so two jobs do not
    // keep appending to the same temp file.
    downloadJob = scope.launch { performDownload() }
  }

  /**
   * 执行一次完整的下载事务：完成IO操作 -> 分发结果。
   */
  private suspend fun performDownload() {
    val outcome = try {
      transfer()
    } catch (cancellation: CancellationException) {
      // Rethrown so pause and cancel end the job without calling any callback.
      throw cancellation
    } catch (error: Exception) {
      Log.e(TAG, "下载异常: ${request.sourceUrl}", error)
      Outcome.Failed("下载失败：${error.message ?: "未知错误"}")
    }
    // A read that ends after pause or cancel, such as a timeout, calls no callback either.
    coroutineContext.ensureActive()
    dispatch(outcome)
  }

  /**
   * 判定是否命中已存在的目标文件、准备临时文件、建立连接，并把响应体写入临时文件。
   */
  private suspend fun transfer(): Outcome {
    val target = File(request.targetFilePath)
    // An existing target file counts as success with no network access, reported with fromTempFile
    // = false.
    if (target.isFile) return Outcome.Completed(request.targetFilePath, fromTempFile = false)

    val temp = File(request.downloadFilePath).apply {
      parentFile?.mkdirs()
      if (!exists() && !createNewFile()) return Outcome.Failed("临时文件创建失败，请重试")
    }
    // A temp file already holding 1,000 bytes produces the header Range: bytes=1000-.
    val resumeFrom = temp.length()
    val connection = URL(request.sourceUrl).openConnection() as HttpURLConnection

    return try {
      connection.apply {
        requestMethod = "GET"
        doInput = true
        useCaches = false
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        setRequestProperty("Connection", "Keep-Alive")
      }
      if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=$resumeFrom-")
      connection.connect()
      // 200 means the server sent the whole body, so writing restarts at 0. 206 means the body
      // starts at resumeFrom and is appended there.
      val offset = when (connection.responseCode) {
        HttpURLConnection.HTTP_OK -> 0L
        HttpURLConnection.HTTP_PARTIAL -> resumeFrom
        HTTP_RANGE_NOT_SATISFIABLE -> {
          // 续传范围已覆盖完整资源：临时文件即为全部内容，视作下载成功
          return if (temp.length() > 0) Outcome.Completed(request.downloadFilePath, fromTempFile = true)
          else Outcome.Failed("下载失败：HTTP ${HTTP_RANGE_NOT_SATISFIABLE}")
        }
        else -> return Outcome.Failed("下载失败：HTTP ${connection.responseCode}")
      }
      copyToTempFile(connection, temp, offset)
    } catch (error: SocketTimeoutException) {
      Log.w(TAG, "下载超时: ${request.sourceUrl}")
      // Only socket timeouts become Timeout; other exceptions propagate to performDownload and
      // become Failed.
      Outcome.Timeout
    } finally {
      connection.disconnect()
    }
  }

  /**
   * 从 [temp] 的 [resumeFrom] 偏移处开始把流追加写入临时文件，并持续通知进度。
   */
  private suspend fun copyToTempFile(
    connection: HttpURLConnection,
    temp: File,
    resumeFrom: Long,
  ): Outcome {
    // On a resumed response, Content-Length counts only the remaining bytes, so 1,000 resumed plus
    // 4,000 remaining gives a total of 5,000; without a positive length the total is -1.
    val contentLength = connection.contentLength.toLong().takeIf { it > 0 }
      ?.let { it + resumeFrom } ?: -1L
    var downloaded = resumeFrom
    RandomAccessFile(temp, "rw").use { writer ->
      if (resumeFrom == 0L) writer.setLength(0L)
      writer.seek(resumeFrom)
      connection.inputStream.use { input ->
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
          // Throws CancellationException between chunks after pause or cancel; the bytes written
          // so far stay in the temp file for resuming.
          coroutineContext.ensureActive()
          val read = input.read(buffer)
          if (read == -1) break
          writer.write(buffer, 0, read)
          downloaded += read
          request.onProgress?.invoke(read.toLong(), downloaded, contentLength)
        }
      }
    }
    // Success requires the file to have grown past the resume offset, meaning at least one new
    // byte was written.
    return if (temp.length() > resumeFrom) Outcome.Completed(request.downloadFilePath, fromTempFile = true)
    else Outcome.Failed("下载失败：未获取到文件内容")
  }

  /** 根据事件最终结果调用对应回调 */
  private fun dispatch(outcome: Outcome) {
    when (outcome) {
      is Outcome.Completed -> request.onSuccess?.invoke(outcome.fromTempFile, outcome.path)
      is Outcome.Failed -> request.onFailure?.invoke(outcome.message)
      Outcome.Timeout -> request.onTimeout?.invoke(request.sourceUrl)
    }
  }

  /**
   * Failures are only logged, so cancel never throws from deleting the file.
   */
  private fun deleteQuietly(file: File) {
    try {
      if (file.exists() && !file.delete()) {
        Log.w(TAG, "临时文件删除失败: ${file.absolutePath}")
      }
    } catch (error: Exception) {
      Log.e(TAG, "临时文件删除异常: ${file.absolutePath}", error)
    }
  }

  private companion object {
    const val TAG = "DownloadService"
    const val CONNECT_TIMEOUT_MS = 30_000
    const val READ_TIMEOUT_MS = 10_000
    const val BUFFER_SIZE = 32 * 1024
    const val HTTP_RANGE_NOT_SATISFIABLE = 416
  }
}
