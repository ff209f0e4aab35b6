package com.tortator.xiaobu

/**
 * 该代理的方法在主线程回调，注意不要执行阻塞操作
 */
interface AliyunDownloaderDelegate {

    /**
     * 暂停的回调，一般用来页面展示暂停并提供可操作的方式。
     */
    fun onPauseDownload() {

    }

    // 下载完成后的回调
    fun onDownloadCompleted(filePath: String) {}

    // 下载失败的回调
    fun onDownloadFailed(error: String, url: String?) {

    }

    // 取消的回调
    fun onCancel() {

    }

}
