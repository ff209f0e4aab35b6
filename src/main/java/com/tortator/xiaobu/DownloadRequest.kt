package com.tortator.xiaobu

/**
 * 描述一次下载所需的全部参数，以及各阶段的回调入口。
 *
 * @param sourceUrl 下载地址
 * @param headUrl 请求头信息（当前实现未使用）
 * @param downloadFilePath 写入的临时文件路径
 * @param targetFilePath 下载完成后期望落地的最终文件路径，已存在时直接视作下载成功
 * @param onProgress 进度回调，参数依次为本次读取到的字节数、累计已下载字节数、总字节数（未知时为 -1）
 * @param onFailure 失败回调，参数为错误描述
 * @param onTimeout 下载超时回调，参数为下载地址
 * @param onSuccess 成功回调，参数依次为是否为新下载出来的临时文件（false 表示命中已存在的目标文件）、文件路径
 */
data class DownloadRequest(
  val sourceUrl: String,
  val headUrl: String,
  val downloadFilePath: String,
  val targetFilePath: String,
  var onProgress: ((Long, Long, Long) -> Unit)? = null,
  var onFailure: ((String) -> Unit)? = null,
  var onTimeout: ((String) -> Unit)? = null,
  var onSuccess: ((Boolean, String) -> Unit)? = null,
)
