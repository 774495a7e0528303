/*
 * Tests HttpClient against a 100-byte RangeServer. The synchronous calls return an
 * HttpURLConnection that carries the configured timeouts and Range header. The callback variants
 * answer on a pool thread whose name starts with "HttpClient - ".
 */
package ad.manager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpClientTest {

    private final RangeServer server = new RangeServer(100);
    /**
     * Connect timeout 1234 ms and read timeout 2345 ms, as the first test checks.
     */
    private final HttpClient client = new HttpClient(1234, 2345);
    /**
     * Carries each callback's answer from the pool thread to the test, which polls with a
     * ten-second limit.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * Declared only because RangeServer's constructor throws IOException.
     */
    public HttpClientTest() throws IOException {
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void requestsCarryTimeoutsAndRange() throws IOException {
        HttpURLConnection connection = client.get(server.url("/file"));
        assertEquals(1234, connection.getConnectTimeout());
        assertEquals(2345, connection.getReadTimeout());
        assertEquals(100, connection.getContentLength());

        connection = client.downloadFileByRange(server.url("/file"), 10, 19);
        assertEquals(206, connection.getResponseCode());
        // The plain get sent no Range header, so the server recorded only the range request.
        assertEquals(List.of("bytes=10-19"), server.ranges);
    }

    @Test
    public void callbacksAnswerOnPoolThread() throws Exception {
        HttpClient.StringCallback callback = new HttpClient.StringCallback() {
            @Override
            public void onResponse(String response, String error) {
                answers.add(Thread.currentThread().getName() + " " + response + " " + error);
            }

            @Override
            public void onError(IOException e) {
                answers.add(Thread.currentThread().getName() + " " + e.getClass().getSimpleName());
            }
        };
        client.downloadFileByRange(server.url("/file"), 0, 9, callback);
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("HttpClient - "));
        // The body is the server's first ten bytes, and the error is null on success.
        assertTrue(answer, answer.endsWith(" " + new String(server.data, 0, 10) + " null"));

        // An error status hands on its body as the error, and no response body.
        server.failures.set(1);
        client.downloadFileByRange(server.url("/file"), 0, 9, callback);
        answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.endsWith(" null " + RangeServer.FAILURE));

        // A malformed address goes to onError, not onResponse, and still arrives on the pool
        // thread.
        client.get("no url", callback);
        answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("HttpClient - ") && answer.endsWith(" MalformedURLException"));
    }
}
