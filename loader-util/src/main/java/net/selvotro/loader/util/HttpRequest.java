/*
 * Downloads over HTTPS with a TLS 1.2 context, returning the body as text or as a stream, or
 * writing it to a file with retries. Each instance holds one connection, which the constructor
 * opens and which is replaced by a fresh one before every retry. File downloads update static
 * counters shared by all instances: totalQueuedBytes, the announced bytes not yet written, and a
 * timing window that reports download speed to an optional consumer.
 */
package net.selvotro.loader.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.DoubleConsumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.selvotro.loader.util.error.HttpRequestException;

public class HttpRequest {

    /**
     * Each download's announced content length is added here and every chunk written is
     * subtracted, so across all instances it tracks bytes still expected. An unknown length adds
     * -1.
     */
    public static long totalQueuedBytes = 0;
    private final String url;
    /**
     * These are extra attempts after the first failure, so the default of 3 allows four downloads
     * in all.
     */
    private final int retries;
    private HttpsURLConnection connection;

    /**
     * Bytes counted since lastUpdate for the speed report. Because it is static, all instances
     * with a consumer share one measuring window.
     */
    private static long totalBytesRead = 0;
    private static long lastUpdate = 0;
    private DoubleConsumer downloadSpeedConsumer;

    public HttpRequest(String url) throws HttpRequestException {
        this(url, 3);
    }

    public HttpRequest(String url, int retries) throws HttpRequestException {
        this.url = url;
        this.retries = retries;
        initConnection();
    }

    /**
     * Null arguments to init select the default key managers, trust managers and random source.
     * Any failure, including a malformed URL, is wrapped in HttpRequestException.
     */
    private void initConnection() throws HttpRequestException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);

            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            setHeader("User-Agent", "Feather Loader/0.2.3");
        } catch (Exception e) {
            throw new HttpRequestException("Failed to create connection", e);
        }
    }

    /**
     * Applies only to the current connection and must be called before it connects.
     */
    public void setHeader(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void onDownloadSpeed(DoubleConsumer consumer) {
        this.downloadSpeedConsumer = consumer;
    }

    public String get() throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        // The bytes are decoded with the platform default charset.
        return new String(connection.getInputStream().readAllBytes());
    }

    public InputStream getStream() throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        // The caller owns the returned stream and must close it.
        return connection.getInputStream();
    }

    public void writeFile(Path path) throws IOException, HttpRequestException {
        writeFile(path, false);
    }

    /**
     * Example with retries 3: after the first failure, two failed retries log 2 and then 1
     * remaining, and the third retry's failure is rethrown. With retries 0 the loop is skipped and
     * the original exception is rethrown.
     */
    public void writeFile(Path path, boolean overwrite) throws IOException, HttpRequestException {
        try {
            Logger.debug("Downloading file from {}", url);
            writeFileInternal(path, overwrite);
        } catch (IOException e) {
            Logger.error("Failed to download file, retrying...", e);

            int retryCount = retries;

            while (retryCount > 0) {
                try {
                    // A connection serves one request, so each attempt opens a new one.
                    initConnection();
                    writeFileInternal(path, overwrite);
                    return;
                } catch (IOException e1) {
                    retryCount--;

                    if (retryCount == 0) {
                        throw e1;
                    }

                    Logger.error("Failed to download file, {} retries remaining...", retryCount);
                }
            }
            throw e;
        }
    }

    private void writeFileInternal(Path path, boolean overwrite) throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        Logger.debug("Connected to {}", url);

        long contentLength = connection.getContentLengthLong();

        totalQueuedBytes += contentLength;

        // Missing parent directories are created before the file is opened.
        if (!Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
        }

        // With overwrite an existing file is truncated; otherwise CREATE_NEW throws if the file
        // already exists, and a file it created is removed if the download fails, so a retry can
        // create it again.
        boolean created = false;
        try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = Files.newOutputStream(path, overwrite ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING} : new StandardOpenOption[]{StandardOpenOption.CREATE_NEW})) {
            // This is set only once the output has opened. When CREATE_NEW fails on an existing
            // file, that file is left in place.
            created = !overwrite;
            byte[] buffer = new byte[1024];

            int bytesRead;

            Logger.debug("Receiving data from {}", url);

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);

                totalQueuedBytes -= bytesRead;

                if (downloadSpeedConsumer != null) {
                    // calculate download speed

                    totalBytesRead += bytesRead;

                    // Speed is reported at most once a second. For example, 300000 bytes over 1500
                    // ms give 200000 bytes per second, and then the count and timestamp reset.
                    if (System.currentTimeMillis() - lastUpdate >= 1000) {
                        double seconds = (System.currentTimeMillis() - lastUpdate) / 1000.0;
                        double bytesPerSecond = totalBytesRead / seconds;

                        // avoid NaN
                        if (Double.isNaN(bytesPerSecond)) {
                            continue;
                        }

                        totalBytesRead = 0;
                        lastUpdate = System.currentTimeMillis();

                        downloadSpeedConsumer.accept(bytesPerSecond);
                    }
                }
            }
        } catch (IOException e) {
            if (created) {
                Files.deleteIfExists(path);
            }
            throw e;
        }

        Logger.debug("Downloaded file from {}", url);
    }
}
