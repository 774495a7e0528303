/*
 * Creates HttpURLConnections with fixed timeouts and a charset header, for plain GETs and for
 * byte-range GETs. Each request comes in two forms. The synchronous form returns the configured
 * connection, which has not yet sent anything until the caller reads its status or streams. The
 * asynchronous form runs on a lazily created shared pool and hands the connection to an
 * HttpCallback. StringCallback turns the response into a body string or an error string.
 */
package ad.manager.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HttpClient {

    /**
     * Shared by all instances and created on the first asynchronous call, using a double-checked
     * lock on the class.
     */
    private static ScheduledExecutorService sThreadPool;

    private final int mConnectTimeout;
    private final int mReadTimeout;

    public HttpClient() {
        // Defaults to 10 second connect and read timeouts.
        this(10000, 10000);
    }

    public HttpClient(int connectTimeout, int readTimeout) {
        this.mConnectTimeout = connectTimeout;
        this.mReadTimeout = readTimeout;
    }

    private ScheduledExecutorService threadPool() {
        if (sThreadPool == null) {
            synchronized (HttpClient.class) {
                if (sThreadPool == null) {
                    // Up to 64 threads, named like "HttpClient - Thread-3".
                    sThreadPool = Executors.newScheduledThreadPool(64, r -> {
                        Thread thread = new Thread(r);
                        thread.setName("HttpClient - " + thread.getName());
                        return thread;
                    });
                }
            }
        }
        return sThreadPool;
    }

    public void get(String surl, HttpCallback callback) {
        Runnable task = () -> {
            try {
                HttpURLConnection connection = connect(surl);
                connection.setRequestMethod("GET");
                // The callback runs on a pool thread; an IOException thrown from the callback
                // itself also goes to onError.
                callback.onResponse(connection);
            } catch (IOException e) {
                callback.onError(e);
            }
        };

        threadPool().execute(task);
    }

    public HttpURLConnection get(String surl) throws IOException {
        HttpURLConnection connection = connect(surl);
        connection.setRequestMethod("GET");
        return connection;
    }


    public void downloadFileByRange(String surl, long start, long end, HttpCallback callback) {
        Runnable task = () -> {
            try {
                HttpURLConnection connection = connect(surl);
                connection.setRequestMethod("GET");
                // Both ends are inclusive, so start 0 and end 1023 ask for the first 1024 bytes;
                // HTTP header names are case-insensitive.
                connection.setRequestProperty("RANGE", "bytes=" + start + "-" + end);
                callback.onResponse(connection);
            } catch (IOException e) {
                callback.onError(e);
            }
        };

        threadPool().execute(task);
    }

    /**
     * Returns before any network I/O, so the caller's getResponseCode call sends the request.
     */
    public HttpURLConnection downloadFileByRange(String surl, long start, long end) throws IOException {
        HttpURLConnection connection = connect(surl);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("RANGE", "bytes=" + start + "-" + end);
        return connection;
    }


    private HttpURLConnection connect(String surl) throws IOException {
        URL url = new URL(surl);
        // The cast holds only for http and https URLs; a malformed URL raises
        // MalformedURLException, which is an IOException.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // 设置连接和读取的超时时间
        connection.setConnectTimeout(mConnectTimeout);
        connection.setReadTimeout(mReadTimeout);
        connection.setRequestProperty("Charset", "UTF-8");

        return connection;
    }


    public interface HttpCallback {
        void onResponse(HttpURLConnection connection) throws IOException;

        void onError(IOException e);
    }

    public abstract static class StringCallback implements HttpCallback {
        @Override
        public void onResponse(HttpURLConnection connection) throws IOException{
            String error = null;
            // The error body is read for every status other than 200 that has one, and the
            // response is then null; a 206, or an error without a body, leaves error null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getErrorStream() != null) {
                error = readString(connection.getErrorStream());
            }
            onResponse(error == null ? readString(connection.getInputStream()) : null, error);
        }
        /**
         * Exactly one of response and error is non-null.
         */
        public abstract void onResponse(String response, String error);
    }

    /**
     * readLine strips line terminators, so multi-line bodies are joined without separators.
     * Decoding uses the platform default charset, and the stream is closed afterwards.
     */
    private static String readString(InputStream is) throws IOException {
        StringBuilder res = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                res.append(line);
            }
        }
        return res.toString();
    }

}
