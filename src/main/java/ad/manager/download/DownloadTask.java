/*
 * Downloads one URL into a preallocated temp file using JOB_COUNT parallel byte-range requests,
 * and can resume them from per-range record files. start() runs a probe job first. It resolves the
 * final URL (cached in a .ru file), reads the content length, checks free space, prepares the temp
 * file and break points, and then launches one range job per slot. Each range job writes chunks
 * into the shared RandomAccessFile under a file lock and the task monitor, advances its BreakPoint
 * and saves it to its record file, and reports progress. pause() and cancel() deactivate the jobs,
 * and the first job that sees them all inactive closes the file and reports the result. Error,
 * pause and cancel callbacks are posted to the main thread, while progress and finish callbacks
 * run on a worker thread.
 */
package ad.manager.download;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Multithreading fragmentation download.
 */
public class DownloadTask {

    /**
     * The minimum length of each task block, in byte.
     */
    private static final int MINIMUM_LENGTH_PER_JOB = 2 * 1024 * 1024;

    /**
     * Number of slots, which sizes the job, record-file and break-point arrays.
     */
    private static final int JOB_COUNT = 4;

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * One static pool of 32 threads shared by every task; it runs probe jobs, range jobs and
     * delayed retries.
     */
    private static final ScheduledExecutorService sThreadPool = new ScheduledThreadPoolExecutor(JOB_COUNT * 8);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final FilePoint mFilePoint;
    private final DownloadListener mDownloadListener;
    private final HttpClient mHttpClient = new HttpClient(CONNECT_TIMEOUT, READ_TIMEOUT);

    /**
     * Held as an int because it is set from getContentLength.
     */
    private int mContentLength;

    /**
     * The latest probe job; retry reads its isActive flag to decide whether a failed slot may be
     * rescheduled.
     */
    private MarkJob mStartJob;
    private final MarkJob[] mJobs = new MarkJob[JOB_COUNT];
    private final File[] mRecordFiles = new File[JOB_COUNT];
    /**
     * Each slot's next file offset (index) and bytes still to fetch (remaining); range jobs mutate
     * these objects in place.
     */
    private final BreakPoint[] mBreakPoints = new BreakPoint[JOB_COUNT];

    private RandomAccessFile mTempRandomFile;
    private File mTempFile;

    /**
     * Set by cancel(); read when the jobs stop, to choose onCancel over onPause, and cleared by
     * doOnCancel.
     */
    private boolean mCancel;

    public DownloadTask(FilePoint filePoint, DownloadListener downloadListener) {
        this.mFilePoint = filePoint;
        this.mDownloadListener = downloadListener;
        for (int i = 0; i < JOB_COUNT; i++) {
            // Record files live beside the target, e.g. job0_a.apk.cache for the name a.apk.
            mRecordFiles[i] = new File(mFilePoint.getFilePath(), "job" + i + "_" + mFilePoint.getName() + ".cache");
        }
    }


    /**
     * Builds a fresh probe job. If one already exists, the new job is only submitted through the
     * callback handed to the old job's cancel, so the two probes are not queued side by side.
     */
    public synchronized void start() {
        MarkJob startJob = new MarkJob() {
            @Override
            public void work() {
                try {
                    String connectUrl = null;
                    // The .ru file holds the resolved URL from an earlier run; it is reused when
                    // non-empty, otherwise the original URL is used.
                    File realResUrlFile = new File(mFilePoint.getFilePath(), mFilePoint.getName() + ".ru");
                    if (realResUrlFile.exists()) {
                        String tempUrl = FileUtils.readString(realResUrlFile);
                        if (!TextUtils.isEmpty(tempUrl)) {
                            connectUrl = tempUrl;
                        }
                    }
                    if (connectUrl == null) {
                        connectUrl = mFilePoint.getUrl();
                    }
                    HttpURLConnection connection = mHttpClient.get(connectUrl);
                    mContentLength = connection.getContentLength();
                    // getContentLength has already made the request, so getURL reflects any
                    // redirect that was followed; that URL is what the range jobs use.
                    mFilePoint.setRealResUrl(connection.getURL().toString());
                    connection.disconnect();
                    FileUtils.write(realResUrlFile, mFilePoint.getRealResUrl());
                } catch (IOException e) {
                    // Errors are reported only while this probe is still active, so a paused or
                    // replaced start stays silent.
                    if (isActive) {
                        sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("获取文件长度失败", e)));
                    }
                    return;
                }

                if (!isActive) {
                    return;
                }

                StatFs stat = new StatFs(new File(mFilePoint.getFilePath()).getAbsolutePath());
                long availableBytes = stat.getAvailableBytes();
                // Compares free space against the whole content length, even when part of the temp
                // file is already downloaded.
                if (availableBytes < mContentLength && isActive) {
                    sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(), new DownloadException("设备存储空间不足")));
                    return;
                }

                if (!isActive) {
                    return;
                }

                mTempFile = new File(mFilePoint.getFilePath(), mFilePoint.getName() + ".tmp");
                // An existing temp file is kept only if its length matches the content length.
                // Otherwise every record and the temp file are deleted, so the download restarts
                // from zero.
                if (!mTempFile.exists() || mTempFile.length() != mContentLength) {
                    for (File file : mRecordFiles) {
                        if (file.exists()) {
                            file.delete();
                        }

                    }
                    mTempFile.delete();
                }
                RandomAccessFile accessFile = null;
                File parentFolder = mTempFile.getParentFile();
                if (parentFolder != null) {
                    try {
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }
                        if (mTempFile.createNewFile()) {
                            // "rwd" writes file content synchronously to storage. setLength
                            // preallocates the file so each job can seek straight into its own
                            // range.
                            accessFile = new RandomAccessFile(mTempFile, "rwd");
                            accessFile.setLength(mContentLength);
                        } else {
                            // The temp file of the right length is kept with the ranges it holds.
                            if (mTempFile.exists()) {
                                accessFile = new RandomAccessFile(mTempFile, "rwd");
                                accessFile.setLength(mContentLength);
                            }
                        }
                    } catch (IOException e) {
                        if (isActive) {
                            sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(),
                                    new DownloadException("创建临时文件失败", e)));
                        }
                        return;
                    }


                }
                // Null when there is no parent folder, or when the file could neither be created
                // nor found.
                if (accessFile == null) {
                    if (isActive) {
                        sMainHandler.post(() -> mDownloadListener.onError(mFilePoint.getUrl(),
                                new DownloadException("创建临时文件失败")));
                    }
                    return;
                }

                mTempRandomFile = accessFile;


                if (!isActive) {
                    return;
                }
                // Record files are read back; if any one is missing, every slot is recomputed,
                // which discards the progress of the others.
                boolean recordComplete = true;
                for (int i = 0; i < JOB_COUNT; i++) {
                    mBreakPoints[i] = BreakPoint.readFile(mRecordFiles[i].getAbsolutePath());
                    if (mBreakPoints[i] == null) {
                        recordComplete = false;
                    }
                }
                if (!recordComplete) {
                    // For a content length of 10,000,003: length is 2,500,000, slots 0–2 start at
                    // 0, 2.5M and 5M, and slot 3 starts at 7.5M with 2,500,003 bytes, absorbing
                    // the remainder.
                    int length = mContentLength / JOB_COUNT;
                    for (int i = 0; i < JOB_COUNT; i++) {
                        int remaining;
                        if (i == JOB_COUNT - 1) {
                            remaining = mContentLength - length * (JOB_COUNT - 1);
                        } else {
                            remaining = length;
                        }
                        mBreakPoints[i] = new BreakPoint(length * i, remaining);
                        mBreakPoints[i].writeFile(mRecordFiles[i]);
                    }
                }

                if (!isActive) {
                    return;
                }
                // Range jobs start only after every slot has a break point and a record file.
                for (int i = 0; i < JOB_COUNT; i++) {
                    mJobs[i] = startDownloadJob(i, mBreakPoints[i]);
                }
            }
        };

        if (mStartJob == null) {
            sThreadPool.execute(startJob);
        } else {
            mStartJob.cancel(() -> sThreadPool.execute(startJob));
        }

        mStartJob = startJob;
    }

    /**
     * Stops the start job and every download job; the job that notices reports onPause.
     */
    public synchronized void pause() {
        if (mStartJob != null) {
            mStartJob.cancel();
        }
        for (MarkJob job : mJobs) {
            if (job != null) {
                job.cancel();
            }
        }
    }

    /**
     * Stops like pause, then reports onCancel and deletes the temp and record files.
     */
    public synchronized void cancel() {
        mCancel = true;
        pause();
    }

    /**
     * Creates, submits and returns the range job for one slot; the job reads and advances the
     * given BreakPoint object directly.
     */
    private MarkJob startDownloadJob(final int index, final BreakPoint breakPoint) {
        Log.i(DownloadTask.class.getSimpleName(), " start " +index);
        MarkJob job = new MarkJob() {
            @Override
            public void work() {
                // A slot that is already complete only checks whether the whole download has
                // finished.
                if (breakPoint.remaining <= 0) {
                    tryFinish();
                    return;
                }
                try {
                    // The range end is inclusive: index 2,500,000 with remaining 2,500,000
                    // requests bytes 2500000-4999999.
                    HttpURLConnection connection = mHttpClient.downloadFileByRange(mFilePoint.getRealResUrl(),
                            breakPoint.index, breakPoint.index + breakPoint.remaining - 1);
                    // A 416 with the offset at the content length means the slot has nothing left.
                    // Any other status except 206, including a full 200 response, sends the slot
                    // to retry.
                    if (connection.getResponseCode() == 416 && breakPoint.index == mContentLength) {
                        tryFinish();
                        return;
                    } else if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        retry(this, index, breakPoint);
                        return;
                    }
                    // 128 KiB read buffer; each read becomes one locked write.
                    byte[] buf = new byte[128 * 1024];
                    int len;
                    try (InputStream is = connection.getInputStream()) {
                        while ((len = is.read(buf)) > 0) {
                            if (isActive) {
                                FileLock lock;
                                // tryLock returns null while another process holds the lock and
                                // throws OverlappingFileLockException while this process holds it,
                                // so the loop spins until this job owns the file. The seek and
                                // write below share one RandomAccessFile with every job and must
                                // not be interleaved with another job's seek. Once a pause has
                                // closed the file, tryLock throws and the job ends.
                                while (true) {
                                    try {
                                        lock = mTempRandomFile.getChannel().tryLock();
                                    } catch (OverlappingFileLockException e) {
                                        continue;
                                    }
                                    if (lock == null) {
                                        continue;
                                    }
                                    break;
                                }

                                // The lock is released even when the write fails. The chunk
                                // and its record are written under the task's monitor, so a pause
                                // or cancel closes the file and deletes records only between
                                // chunks.
                                try {
                                    synchronized (DownloadTask.this) {
                                        mTempRandomFile.seek(breakPoint.index);
                                        mTempRandomFile.write(buf, 0, len);

                                        // The offset and remaining count move only after the bytes
                                        // are written, and the record is saved inside the same
                                        // monitor, so a record never counts bytes that were not
                                        // written.
                                        breakPoint.index += len;
                                        breakPoint.remaining -= len;
                                        breakPoint.writeFile(mRecordFiles[index]);
                                    }
                                } finally {
                                    lock.release();
                                }
                                if (isActive) {
                                    // Progress is the total minus the bytes still remaining across
                                    // all slots; it is reported on this worker thread.
                                    mDownloadListener.onProgress(mFilePoint.getUrl(), mContentLength, getDownloadProgress(mContentLength));
                                }

                                if (breakPoint.remaining <= 0 && tryFinish()) {
                                    trySplitJob(index);
                                }

                            } else {
                                // Once every job is inactive, the first job that notices closes
                                // the shared file and reports either a cancel or a pause,
                                // depending on mCancel.
                                synchronized (DownloadTask.this) {
                                    if (checkAllJobCancel() && mTempRandomFile.getChannel().isOpen()) {
                                        mTempRandomFile.close();
                                        if (mCancel) {
                                            doOnCancel();
                                        } else {
                                            sMainHandler.post(() -> mDownloadListener.onPause(mFilePoint.getUrl()));
                                        }
                                    }
                                }
                                // The job was stopped, so stop reading.
                                break;
                            }

                        }
                    } catch (Exception e) {
                        // A failure while reading the stream retries the slot from its last saved
                        // offset.
                        e.printStackTrace();
                        retry(this, index, breakPoint);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Connection or status failures also retry the slot.
                    retry(this, index, breakPoint);
                }
            }
        };

        sThreadPool.execute(job);
        return job;
    }

    /**
     * Example: a total of 10,000,000 with remaining 1,000,000, 0, 500,000 and 0 gives 8,500,000.
     * Null slots count as nothing remaining.
     */
    private long getDownloadProgress(long totalLength) {
        for (BreakPoint breakPoint : mBreakPoints) {
            totalLength -= breakPoint == null ? 0 : breakPoint.remaining;
        }
        return totalLength;
    }


    /**
     * Cancels the failing job so checkAllJobCancel treats it as stopped while the retry waits.
     */
    private synchronized void retry(MarkJob job, final int index, final BreakPoint breakPoint) {
        job.cancel();
        // The same BreakPoint object is reused, so the retry continues from the last saved offset
        // after a 5 second delay, unless the task has been paused or cancelled since.
        final MarkJob startJob = mStartJob;
        sThreadPool.schedule(() -> {
            synchronized (this) {
                if (startJob.isActive) {
                    // The new job replaces the slot's entry, so pause and checkAllJobCancel see
                    // it.
                    mJobs[index] = startDownloadJob(index, breakPoint);
                }
            }
        }, 5, TimeUnit.SECONDS);
    }


    /**
     * Synchronized so that jobs finishing together run the check, close and rename one at a time;
     * only the first, which finds the file still open, reports onFinish.
     */
    private synchronized boolean tryFinish() {
        // Requiring the channel to be open means only the first caller closes the file, renames it
        // and reports.
        boolean finish = checkAllJobComplete() && mTempRandomFile.getChannel().isOpen();
        if (finish) {
            try {
                mTempRandomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File renameFile = new File(mFilePoint.getFilePath(), mFilePoint.getName());
            // The temp file takes the target name; the records are deleted, but the .ru file is
            // kept.
            mTempFile.renameTo(renameFile);
            for (File file : mRecordFiles) {
                file.delete();
            }
            // Called directly on the caller's worker thread, not posted to the main thread.
            mDownloadListener.onFinish(mFilePoint.getUrl(), renameFile.getAbsolutePath());
        }
        return finish;
    }

    /**
     * Picks the slot with the most bytes remaining (the first one on ties). If that is at least 4
     * MiB, it cancels that slot's job, gives the first half to that slot and the second half to
     * slot index, and restarts both. Example: start 1,000,000 with 5,000,001 remaining gives
     * 1,000,000 for 2,500,000 and 3,500,000 for 2,500,001. The slots get new BreakPoint objects,
     * so the cancelled job's object no longer counts toward progress.
     */
    private void trySplitJob(final int index) {
        int maxIndex = 0;
        long maxRemaining = 0;
        long start = 0;
        for (int i = 0; i < JOB_COUNT; i++) {
            BreakPoint breakPoint = mBreakPoints[i];
            if (breakPoint != null && breakPoint.remaining > maxRemaining) {
                start = breakPoint.index;
                maxRemaining = breakPoint.remaining;
                maxIndex = i;
            }
        }
        if (mBreakPoints[maxIndex] != null && maxRemaining >= MINIMUM_LENGTH_PER_JOB * 2) {
            MarkJob job = mJobs[maxIndex];
            if (job != null) {
                job.cancel();
            }

            mBreakPoints[maxIndex] = new BreakPoint(start, maxRemaining / 2);
            mBreakPoints[index] = new BreakPoint(start + maxRemaining / 2, maxRemaining - maxRemaining / 2);

            mJobs[maxIndex] = startDownloadJob(maxIndex, mBreakPoints[maxIndex]);
            mJobs[index] = startDownloadJob(index, mBreakPoints[index]);
        }
    }

    /**
     * A slot counts as done when it is null, has nothing remaining, or its offset has reached the
     * content length.
     */
    private synchronized boolean checkAllJobComplete() {
        for (BreakPoint breakPoint : mBreakPoints) {
            if (breakPoint != null &&  breakPoint.remaining > 0 && breakPoint.index < mContentLength) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every slot is either empty or holds an inactive job.
     */
    private synchronized boolean checkAllJobCancel() {
        int count = 0;
        for (MarkJob job : mJobs) {
            if (job == null || !job.isActive) {
                count++;
            }
        }
        return count == JOB_COUNT;
    }

    /**
     * Clears mCancel so a later pause reports onPause again. It then deletes the records and the
     * temp file but keeps the .ru file.
     */
    private void doOnCancel() {
        mCancel = false;
        for (File file : mRecordFiles) {
            file.delete();
        }
        mTempFile.delete();
        sMainHandler.post(() -> mDownloadListener.onCancel(mFilePoint.getUrl()));
    }

}
