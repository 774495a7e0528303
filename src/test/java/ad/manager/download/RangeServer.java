/*
 * Test HTTP server used by both test classes. The tests read ranges and redirects to count
 * requests, and set failures and chunkDelayMillis to shape later answers. Requests run on a cached
 * thread pool, so parallel range requests and slow bodies don't wait on each other.
 */
package ad.manager.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' HTTP server on 127.0.0.1: serves random letters at /file, answering a Range request
 * with 206, and redirects /redirect there.
 */
class RangeServer implements AutoCloseable {

    final byte[] data;
    /** The Range headers that /file received, in order. */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts the requests made to /redirect.
     */
    final AtomicInteger redirects = new AtomicInteger();
    /** The body of a 500. */
    static final String FAILURE = "failed";
    /** How many of the next range requests get a 500. */
    final AtomicInteger failures = new AtomicInteger();
    /** The sleep after each 32 KiB of a body, to slow a download down. */
    volatile long chunkDelayMillis;

    private final HttpServer mServer;

    RangeServer(int length) throws IOException {
        data = new byte[length];
        // Seeded with the length, so the same length always gives the same letters.
        Random random = new Random(length);
        for (int i = 0; i < length; i++) {
            data[i] = (byte) ('a' + random.nextInt(26));
        }
        // Port 0 lets the system pick a free port; url() reads back the port it chose.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/redirect", exchange -> {
            redirects.incrementAndGet();
            exchange.getResponseHeaders().set("Location", url("/file"));
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mServer.createContext("/file", this::serve);
        mServer.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** The bytes asked for by the ranges received from the given one on. */
    long rangeBytesFrom(int first) {
        long total = 0;
        // Each header is "bytes=start-end", with both ends included: "bytes=10-19" counts 10. The
        // requested end is used, not the clamped one.
        for (String range : ranges.subList(first, ranges.size())) {
            String[] bounds = range.substring("bytes=".length()).split("-");
            total += Long.parseLong(bounds[1]) - Long.parseLong(bounds[0]) + 1;
        }
        return total;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        if (range != null) {
            // Only range requests are recorded and can fail; a plain GET always gets the whole
            // body with a 200.
            ranges.add(range);
            // Only a positive count fails the request, and each request uses up one failure.
            if (failures.getAndDecrement() > 0) {
                exchange.sendResponseHeaders(500, FAILURE.length());
                exchange.getResponseBody().write(FAILURE.getBytes());
                exchange.close();
                return;
            }
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0]);
            // The end is clamped to the last byte: "bytes=0-99999" on 1000 bytes serves bytes 0 to
            // 999.
            end = Math.min(end, Integer.parseInt(bounds[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (OutputStream os = exchange.getResponseBody()) {
            // Writes 32 KiB chunks, each followed by a flush and a sleep, so a client receives
            // bytes steadily while the body is slowed.
            for (int i = start; i <= end; i += 32 * 1024) {
                os.write(data, i, Math.min(32 * 1024, end + 1 - i));
                os.flush();
                Thread.sleep(chunkDelayMillis);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception had cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        mServer.stop(0);
    }
}
