/*
 * Robolectric tests that run DownloadTask against a local RangeServer and record its callbacks as
 * strings in Events. Each test starts a task and spins the main looper with await() until an event
 * arrives. It then checks the events, the Range headers the server received and what is left in
 * the download folder. Pause and cancel are triggered inside onProgress once a third of the file
 * has arrived, and a second start() shows how the task resumes.
 */
package ad.manager.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RangeServer server;
    private File dir;

    @Before
    public void setUp() throws IOException {
        dir = folder.newFolder("downloads");
        // Robolectric's StatFs reports no free space for a folder that isn't registered.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void downloadsThroughRedirectAndSavesRealAddress() throws Exception {
        // (3 << 20) + 3 = 3145731 bytes, which leaves a remainder of 3 when split into the four
        // ranges asserted below.
        server = new RangeServer((3 << 20) + 3);
        // A listener that takes its time over each progress report, so the ranges end together.
        Events events = new Events() {
            @Override
            public void onProgress(String url, long contentLength, long downloadedLength) {
                super.onProgress(url, contentLength, downloadedLength);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        new DownloadTask(new FilePoint(server.url("/redirect"), dir.getPath(), "f.bin"), events).start();
        await(() -> !events.list.isEmpty());
        // The extra wait lets a second onFinish, or a late change to the folder, show up before
        // the counts are checked.
        Thread.sleep(500);

        assertEquals(1, events.list.size());
        assertDownloaded(events.list.get(0), "f.bin");
        assertEquals(server.data.length, events.progress);
        // Four range requests and no retry.
        assertEquals(4, server.ranges.size());
        // The .ru file holds the address the redirect led to, not the one the task was given.
        assertEquals(server.url("/file"), FileUtils.readString(new File(dir, "f.bin.ru")));
        // Only the finished file and its .ru file remain, so no temp or record files are left
        // behind.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void reportsErrors() throws Exception {
        // "no url" can't be opened, so the task fails at the length lookup, before it creates any
        // file.
        assertEquals("error 获取文件长度失败", firstEvent(new FilePoint("no url", dir.getPath(), "a")));

        server = new RangeServer(1000);
        // A non-empty folder where the temp file should be can't be replaced.
        assertTrue(new File(dir, "b.tmp/x").mkdirs());
        assertEquals("error 创建临时文件失败", firstEvent(new FilePoint(server.url("/file"), dir.getPath(), "b")));

        // This folder isn't registered with ShadowStatFs, so the space check fails and no temp
        // file may be left in it.
        File full = folder.newFolder();
        Events events = new Events();
        new DownloadTask(new FilePoint(server.url("/file"), full.getPath(), "c"), events).start();
        await(() -> !events.list.isEmpty());
        Thread.sleep(500);
        assertEquals(List.of("error 设备存储空间不足"), events.list);
        assertFalse(new File(full, "c.tmp").exists());
    }

    @Test
    public void retriesFailedRangeFromItsOffset() throws Exception {
        server = new RangeServer(1 << 20);
        // Only the first range request gets a 500.
        server.failures.set(1);
        Events events = new Events();
        long started = System.nanoTime();
        new DownloadTask(new FilePoint(server.url("/file"), dir.getPath(), "r.bin"), events).start();
        await(() -> !events.list.isEmpty());

        // The failed range is asked for again only after at least five seconds.
        assertTrue(System.nanoTime() - started >= 5_000_000_000L);
        assertDownloaded(events.list.get(0), "r.bin");
        assertEquals(5, server.ranges.size());
        // The failed range is requested again with the same header: 4 ranges plus 1 retry give the
        // 5 requests above.
        assertEquals(2, Collections.frequency(server.ranges, server.ranges.get(0)));
    }

    @Test
    public void pausesThenResumesFromBreakPoints() throws Exception {
        server = new RangeServer(4 << 20);
        // The 4 MiB body is sent as 128 chunks of 32 KiB, each followed by a 20 ms sleep, which
        // leaves time to pause partway through.
        server.chunkDelayMillis = 20;
        // A range fails first, so a retry is due after the pause.
        server.failures.set(1);
        Events events = new Events();
        DownloadTask task = new DownloadTask(new FilePoint(server.url("/redirect"), dir.getPath(), "p.bin"), events);
        events.atThird.set(task::pause);
        task.start();
        await(() -> !events.list.isEmpty());
        // Requests made before the pause, to show that none follow it.
        int requests = server.ranges.size();
        // Longer than a retry's delay: nothing of the task may still work, spin or retry.
        Thread.sleep(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause"), events.list);
        assertEquals(requests, server.ranges.size());
        // No thread may still be inside MarkJob.run, so every job of the paused task has ended.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                assertFalse(thread.getKey().getName(), frame.getClassName().equals(MarkJob.class.getName()));
            }
        }
        // Six entries are kept for the resume, against two after a finished download.
        assertEquals(6, dir.list().length);

        task.start();
        await(() -> events.list.size() > 1);
        assertDownloaded(events.list.get(1), "p.bin");
        // Only the first start's redirect was made, so the resumed requests don't go through
        // /redirect again.
        assertEquals(1, server.redirects.get());
        // At least a third was saved, so the resumed ranges ask for at most two thirds: for
        // 4194304 bytes, at most 4194304 − 1398101 = 2796203.
        assertTrue(server.rangeBytesFrom(requests) <= server.data.length - server.data.length / 3);
    }

    @Test
    public void cancelDeletesRecordsAndRestartsFromZero() throws Exception {
        server = new RangeServer(4 << 20);
        server.chunkDelayMillis = 20;
        Events events = new Events();
        DownloadTask task = new DownloadTask(new FilePoint(server.url("/file"), dir.getPath(), "c.bin"), events);
        events.atThird.set(task::cancel);
        task.start();
        await(() -> !events.list.isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), events.list);
        // Cancel leaves only the .ru file, with no temp or record files.
        assertArrayEquals(new String[] {"c.bin.ru"}, dir.list());

        int requests = server.ranges.size();
        server.chunkDelayMillis = 0;
        task.start();
        await(() -> events.list.size() > 1);
        assertDownloaded(events.list.get(1), "c.bin");
        // The restart asks for every byte again, starting from offset 0.
        assertEquals(server.data.length, server.rangeBytesFrom(requests));
    }

    /** The event is the onFinish for the file, and the file equals the source. */
    private void assertDownloaded(String event, String name) throws IOException {
        File file = new File(dir, name);
        assertEquals("finish " + file.getAbsolutePath(), event);
        assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
    }

    /**
     * Returns the first event of a new task; used for errors that end a task before any data
     * arrives.
     */
    private String firstEvent(FilePoint filePoint) throws InterruptedException {
        Events events = new Events();
        new DownloadTask(filePoint, events).start();
        await(() -> !events.list.isEmpty());
        return events.list.get(0);
    }

    /** Runs the main looper, where onError, onPause and onCancel are posted, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 30 seconds instead of hanging.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Events implements DownloadListener {
        /**
         * Synchronized because events come from download threads as well as the main looper.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<>());
        volatile long progress;
        /** Run once, when a third of the file is downloaded. */
        final AtomicReference<Runnable> atThird = new AtomicReference<>();

        @Override
        public void onProgress(String url, long contentLength, long downloadedLength) {
            // Keeps the highest value, so a smaller report that arrives late doesn't lower it.
            progress = Math.max(progress, downloadedLength);
            // getAndSet(null) lets only one report run the action, even when several download
            // threads pass a third together. For 4194304 bytes, 1398102 × 3 = 4194306 ≥ 4194304
            // triggers it.
            Runnable action = downloadedLength * 3 >= contentLength ? atThird.getAndSet(null) : null;
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onFinish(String url, String path) {
            list.add("finish " + path);
        }

        @Override
        public void onPause(String url) {
            list.add("pause");
        }

        @Override
        public void onCancel(String url) {
            list.add("cancel");
        }

        @Override
        public void onError(String url, DownloadException e) {
            list.add("error " + e.getMessage());
        }
    }
}
