package com.tortator.xiaobu

/**
 * AliyunUploader 的上传结果回调。
 *
 * 回调可能在 OSS SDK 内部线程执行；实现类需自行切换主线程后再更新 UI。
 */
interface AliyunUploaderDelegate {
    /** 上传成功。[filePath] 为本地文件路径 */
    fun uploadSuccess(filePath: String)
    /** 上传失败。[code] 为错误码 */
    fun uploadFailed(code: Int)
    /** 本批全部终结（成功或失败），在最后一个文件的结果回调之后触发 */
    fun uploadCompleted()
}
