/*
 * Callbacks through which a download reports progress, completion, pause, cancel and failure, each
 * with the address the download was given.
 */
package ad.manager.download;

/**
 * Reports of a DownloadTask. onProgress and onFinish come on a download thread; onPause, onCancel
 * and onError come on the main thread.
 */
public interface DownloadListener {

    void onProgress(String url, long contentLength, long downloadedLength);

    void onFinish(String url, String path);

    void onPause(String url);

    void onCancel(String url);

    void onError(String url, DownloadException e);
}
