/*
 * Callbacks for a download finishing with a path, cancelling, failing, or pausing.
 */
package com.tortator.xiaobu;

public interface AliyunDownloaderDelegate {
    void onDownloadCompleted(String path);

    void onCancel();

    void onDownloadFailed(String error);

    void onPauseDownload();
}
