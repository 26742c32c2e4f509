/*
 * Issues GET requests through one shared HttpClient and returns the body as a string, as an open
 * stream, or saved to a file, with every call run through withRetry's backoff loop. File downloads
 * stream to a ".part" sibling that is moved onto the destination only after the whole body
 * arrives, while a shared daemon watchdog closes bodies that stop delivering bytes. Headers kept
 * on an instance are copied into each request it builds. The static counters totalQueuedBytes,
 * totalBytesRead and lastUpdate belong to the class, so progress and speed figures span every
 * instance's downloads together.
 */
package net.selvotro.loader.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleConsumer;

import net.selvotro.loader.util.error.HttpRequestException;

public class HttpRequest {
    /**
     * The connect timeout bounds only connection setup, and the NORMAL policy follows redirects
     * except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Applied to get and getStream only; downloadTo builds its request with no timeout and relies
     * on the idle watchdog instead.
     */
    private static final Duration RESPONSE_TIMEOUT = Duration.ofSeconds(30);
    private static final long BASE_BACKOFF_MS = 300;

    /**
     * Max gap between bytes read once a body starts streaming. A body that stalls this
     * long (or never starts after the headers) is treated as dead and the request fails
     * instead of hanging the loader.
     */
    private static final long IDLE_TIMEOUT_MS = 30_000;
    /**
     * One daemon thread serves the watchdogs of all downloads, and being a daemon it never keeps
     * the JVM alive.
     */
    private static final ScheduledExecutorService WATCHDOG =
            Executors.newScheduledThreadPool(1, r -> {
                Thread t = new Thread(r, "dawn-loader-download-watchdog");
                t.setDaemon(true);
                return t;
            });

    /**
     * Raised by each announced content length in downloadTo and lowered by every chunk read in
     * trackSpeed.
     */
    public static long totalQueuedBytes = 0L;

    private final String url;
    private final int retries;
    private final Map<String, String> headers = new HashMap<>();

    private static long totalBytesRead = 0;
    private static long lastUpdate = 0L;
    private DoubleConsumer downloadSpeedConsumer;

    public HttpRequest(String url) throws HttpRequestException {
        // Three retries after the first attempt, so up to four attempts in all.
        this(url, 3);
    }

    public HttpRequest(String url, int retries) throws HttpRequestException {
        this.url = url;
        this.retries = retries;
        // A later setHeader with the same key replaces this default.
        this.headers.put("User-Agent", "Dawn Loader/0.2.6");
    }

    public void setHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void onDownloadSpeed(DoubleConsumer consumer) {
        this.downloadSpeedConsumer = consumer;
    }

    public String get() throws IOException {
        return withRetry(() -> {
            HttpResponse<String> response = CLIENT.send(
                    newRequest(RESPONSE_TIMEOUT),
                    HttpResponse.BodyHandlers.ofString()
            );
            ensureOk(response);
            return response.body();
        });
    }

    public InputStream getStream() throws IOException {
        return withRetry(() -> {
            HttpResponse<InputStream> response = CLIENT.send(
                    newRequest(RESPONSE_TIMEOUT),
                    HttpResponse.BodyHandlers.ofInputStream()
            );
            InputStream body = response.body();
            try {
                ensureOk(response);
                return body;
            } catch (IOException e) {
                // Release the connection if the response was rejected
                body.close();
                throw e;
            }
        });
    }

    public void writeFile(Path destination) throws IOException, HttpRequestException {
        writeFile(destination, false);
    }

    public void writeFile(Path destination, boolean replaceExisting) throws IOException, HttpRequestException {
        // Each retry reruns downloadTo from scratch, with a new request and a truncated temp file.
        withRetry(() -> {
            downloadTo(destination, replaceExisting);
            return null;
        });
    }

    private java.net.http.HttpRequest newRequest(Duration timeout) {
        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder()
                .uri(URI.create(this.url))
                .GET();
        // A null timeout leaves the request with no overall deadline.
        if (timeout != null) builder.timeout(timeout);
        this.headers.forEach(builder::header);
        return builder.build();
    }

    private Void downloadTo(Path destination, boolean replaceExisting) throws IOException, InterruptedException {
        // Stream the body straight to disk with O(1) memory, to a temp file so a
        // half-downloaded file is never mistaken for a good one by hash verification.
        HttpResponse<InputStream> response = CLIENT.send(
                newRequest(null),
                HttpResponse.BodyHandlers.ofInputStream()
        );

        final Path parent = destination.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // For example, a destination of lib.jar is written first as lib.jar.part.
        final Path temp = destination.resolveSibling(destination.getFileName() + ".part");

        // Break out of a stalled body. The client only bounds connection establishment,
        // never gaps between bytes, so a server that sends its headers and then stalls
        // would otherwise block this read forever.
        final InputStream body = response.body();
        final AtomicLong lastProgress = new AtomicLong(System.currentTimeMillis());
        final AtomicBoolean idle = new AtomicBoolean(false);
        // The first check runs 30 s after scheduling and then every 15 s, so a stall is caught
        // between 30 and 45 s after the last byte; closing the body makes the blocked read throw.
        final ScheduledFuture<?> watchdog = WATCHDOG.scheduleWithFixedDelay(() -> {
            if (System.currentTimeMillis() - lastProgress.get() > IDLE_TIMEOUT_MS) {
                idle.set(true);
                try { body.close(); } catch (IOException ignored) {}
            }
        }, IDLE_TIMEOUT_MS, IDLE_TIMEOUT_MS / 2, TimeUnit.MILLISECONDS);

        try (InputStream in = body) {
            // Checking inside the try-with-resources closes the body when the status is rejected.
            ensureOk(response);

            // Add the announced size to the queued total for progress reporting.
            final long contentLength = response.headers()
                    .firstValueAsLong("content-length")
                    .orElse(-1L);

            // A missing header yields -1, so nothing is added to the queued total.
            if (contentLength > 0) {
                totalQueuedBytes += contentLength;
            }

            // TRUNCATE_EXISTING overwrites any .part left by an earlier attempt.
            try (OutputStream out = Files.newOutputStream(temp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    lastProgress.set(System.currentTimeMillis());
                    this.trackSpeed(bytesRead);
                }
            }
        } catch (IOException e) {
            // Removes the partial temp file so a failed attempt leaves nothing behind.
            Files.deleteIfExists(temp);

            // Surface an idle-timeout as a plain IOException so withRetry retries it.
            throw idle.get()
                    ? new IOException("Idle timeout after " + (IDLE_TIMEOUT_MS / 1000) + "s with no data: " + this.url, e)
                    : e;
        } finally {
            watchdog.cancel(false);
        }

        // Runs only after the body was read in full; without replaceExisting an existing
        // destination makes the move throw FileAlreadyExistsException, an IOException that
        // withRetry retries.
        Files.move(
                temp,
                destination,
                replaceExisting
                        ? new StandardCopyOption[]{StandardCopyOption.REPLACE_EXISTING}
                        : new StandardCopyOption[0]
        );

        return null;
    }

    /**
     * The queued total is lowered whether or not a speed consumer is set, but bytes toward the
     * speed figure are counted only when one is. Example: 3,000,000 bytes with 1,500 ms since the
     * last report gives 2,000,000 bytes per second.
     */
    private void trackSpeed(int bytesRead) {
        totalQueuedBytes -= bytesRead;
        if (this.downloadSpeedConsumer == null) return;
        totalBytesRead += bytesRead;

        long elapsed = System.currentTimeMillis() - lastUpdate;
        if (elapsed < 1000) return;

        // Never report a NaN speed into the progress UI.
        final double bytesPerSecond = totalBytesRead / (elapsed / 1000.0);
        if (Double.isNaN(bytesPerSecond)) return;

        totalBytesRead = 0;
        lastUpdate = System.currentTimeMillis();
        this.downloadSpeedConsumer.accept(bytesPerSecond);
    }

    /**
     * {@link HttpClient} does not treat 4xx/5xx responses as failures. Reject them so they
     * are retried and an error page is never saved in place of the requested file.
     */
    private static void ensureOk(HttpResponse<?> response) throws IOException {
        final int code = response.statusCode();
        // Only 2xx passes; a 3xx arriving here is a redirect the client did not follow.
        if (code >= 200 && code < 300) return;
        throw new IOException("HTTP " + code + " for " + response.uri());
    }

    /**
     * Runs op once plus up to retries more times, retrying only on IOException. Backoff doubles
     * per attempt plus up to 300 ms of jitter: attempt 1 waits 300 to 599 ms, attempt 2 waits 600
     * to 899 ms, attempt 3 waits 1,200 to 1,499 ms. An interrupt during a sleep or a call stops at
     * once, restores the interrupt flag and is wrapped in an IOException.
     */
    private <T> T withRetry(HttpCall<T> op) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= this.retries; attempt++) {
            if (attempt > 0) {
                final long backoff = (long) (BASE_BACKOFF_MS * Math.pow(2, attempt - 1))
                        + ThreadLocalRandom.current().nextLong(BASE_BACKOFF_MS);
                Logger.error(
                        "Failed to download {} ({}), retrying in {}ms ({}/{})",
                        this.url,
                        last == null ? "?" : last.getMessage(),
                        backoff,
                        attempt, this.retries
                );
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while retrying " + this.url, ie);
                }
            }

            try {
                return op.call();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while requesting " + this.url, e);
            } catch (IOException e) {
                last = e;
            }
        }
        // last is null only when retries is negative, so no attempt ran.
        throw last != null ? last : new IOException("Failed to request " + this.url);
    }

    /**
     * A request action that may fail with an I/O error or be interrupted.
     */
    private interface HttpCall<T> {

        /**
         * Lets request lambdas throw both checked exceptions that HttpClient.send declares.
         */
        T call() throws IOException, InterruptedException;
    }
}
