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

/**
 * HttpRequest util code
 */
public class HttpRequest {

    /**
     * Keeps track of the total amount of queued/downloading bytes
     */
    public static long totalQueuedBytes = 0;
    /**
     * These counters are static, so the speed figure covers all downloads together, not one
     * request.
     */
    private static long totalBytesRead = 0;
    private static long lastUpdate = 0;

    private final String url;
    private final int retries;
    private HttpsURLConnection connection;
    private DoubleConsumer downloadSpeedConsumer;

    /**
     * Creates a new request that retries a file download 3 times
     * if an {@link IOException} occurs
     *
     * @param url the url to connect to
     */
    public HttpRequest(String url) throws HttpRequestException {
        // Three retries after the first attempt, so up to four attempts in all.
        this(url, 3);
    }

    /**
     * Creates a new request with the given retries
     *
     * @param url     the url to connect to
     * @param retries how many times to retry
     */
    public HttpRequest(String url, int retries) throws HttpRequestException {
        this.url = url;
        this.retries = retries;
        this.initConnection();
    }

    private void initConnection() throws HttpRequestException {
        try {
            // Null arguments make the context use the default key managers, trust managers and
            // random source.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);

            // The cast only succeeds for https URLs; for any other scheme it fails and is wrapped
            // in HttpRequestException.
            connection = (HttpsURLConnection) new URL(this.url).openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

            this.setHeader("User-Agent", "Feather Loader/0.2.4");
        } catch (Exception e) {
            throw new HttpRequestException("Failed to create connection", e);
        }
    }

    /**
     * Sets a header given a key and a value
     *
     * @param key   header key
     * @param value header value
     */
    public void setHeader(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    /**
     * Sets the consumer that receives the download speed in bytes per second
     *
     * @param consumer the consumer that will handle the resulting data
     */
    public void onDownloadSpeed(DoubleConsumer consumer) {
        this.downloadSpeedConsumer = consumer;
    }

    /**
     * Sends a GET request to the specified url
     *
     * @return the response body
     */
    public String get() throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        // The body is decoded with the platform default charset.
        return new String(connection.getInputStream().readAllBytes());
    }

    public InputStream getStream() throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        return connection.getInputStream();
    }

    /**
     * Writes a file to a given path
     *
     * @param destination the destination to write the file to
     */
    public void writeFile(Path destination) throws IOException, HttpRequestException {
        this.writeFile(destination, false);
    }

    /**
     * Writes a file to a given path
     *
     * @param destination the destination to write the file to
     * @param replace     whether if the existing file should be replaced, or to create a new one.
     */
    public void writeFile(Path destination, boolean replace) throws IOException, HttpRequestException {
        try {
            Logger.debug("Downloading file from {}", this.url);
            this.writeFileInternal(destination, replace);
        } catch (IOException e) {
            Logger.error("Failed to download file, retrying...", e);

            int numberRetries = this.retries;
            while (numberRetries > 0) {
                try {
                    // A connection that has already connected cannot be set up again, so every
                    // retry opens a fresh one.
                    this.initConnection();
                    this.writeFileInternal(destination, replace);
                    return;
                } catch (IOException ex) {
                    numberRetries--;
                    if (numberRetries == 0) {
                        // Only the last failure is rethrown; earlier ones are just logged.
                        throw ex;
                    }

                    Logger.error("Failed to download file, {} retries remaining...", numberRetries);
                }
            }
            throw e;
        }
    }

    private void writeFileInternal(Path destination, boolean replace) throws IOException {
        connection.setRequestMethod("GET");
        connection.connect();

        Logger.debug("Connected to {}", this.url);
        // This is -1 when the server sends no length, which lowers the queued total instead of
        // raising it.
        long length = connection.getContentLengthLong();
        totalQueuedBytes += length;

        if (!Files.exists(destination.getParent())) {
            Files.createDirectories(destination.getParent());
        }

        try (InputStream in = connection.getInputStream()) {
            StandardOpenOption[] options;

            if (replace) {
                options = new StandardOpenOption[]{
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING
                };
            } else {
                // CREATE_NEW fails if the file exists, and that IOException also triggers the
                // retry loop. A file it created is removed if the download fails, so a retry can
                // create it again.
                options = new StandardOpenOption[]{
                        StandardOpenOption.CREATE_NEW
                };
            }
            boolean created = false;
            try (OutputStream out = Files.newOutputStream(destination, options)) {
                created = !replace;
                byte[] buf = new byte[1024];
                int size;
                Logger.debug("Receiving data from {}", this.url);
                while ((size = in.read(buf)) != -1) {
                    out.write(buf, 0, size);
                    totalQueuedBytes -= size;

                    if (this.downloadSpeedConsumer != null) {
                        totalBytesRead += size;
                        // Reports at most once per elapsed second. Example: 2,500,000 bytes over
                        // 1250 ms gives 1.25 s and 2,000,000 bytes per second.
                        if (System.currentTimeMillis() - lastUpdate >= 1000) {
                            final double seconds = (System.currentTimeMillis() - lastUpdate) / 1000.0;

                            final double bytesPerSecond = totalBytesRead / seconds;

                            // When NaN is skipped, the byte count and timestamp are kept, so the
                            // next chunk tries again.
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
                    Files.deleteIfExists(destination);
                }
                throw e;
            }
        }

        Logger.debug("Downloaded file from {}", this.url);
    }
}
