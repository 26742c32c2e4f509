/*
 * Tests HttpRequest's get, stream, file writing with speed reports, retry exhaustion and recovery
 * from a broken-off answer. The first two tests use URLs served by the test host, and the third
 * runs its own local HTTPS server.
 */
package net.selvotro.loader.util;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import net.selvotro.stubs.TestHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Run against each HttpRequest: 005's here, and each edition's own in its module.
 */
public class HttpRequestTest {

    /**
     * Served by the test host; the tests register a body for it before each request.
     */
    private static final String URL = "https://cdn.loader.example/http/file.txt";

    @TempDir
    Path dir;

    @Test
    void getsAndWritesFilesReportingTheSpeed() throws Exception {
        TestHost.serve(URL, "new content");
        assertEquals("new content", new HttpRequest(URL).get());
        try (var stream = new HttpRequest(URL).getStream()) {
            assertEquals("new content", new String(stream.readAllBytes()));
        }

        // The file already exists, so only the overwrite path, which truncates, can replace its
        // content.
        Path file = Files.writeString(dir.resolve("file.txt"), "old");
        List<Double> speeds = new ArrayList<>();
        HttpRequest request = new HttpRequest(URL);
        // The consumer is set before writeFile because the download loop reads it on every chunk.
        request.onDownloadSpeed(speeds::add);
        // Speed is reported at most once a second, across all downloads of the process
        Thread.sleep(1100);
        request.writeFile(file, true);

        assertEquals("new content", Files.readString(file));
        assertFalse(speeds.isEmpty());
    }

    @Test
    void givesUpWithTheLastError() throws Exception {
        TestHost.serve(URL, "new content");
        Path existing = Files.writeString(dir.resolve("existing.txt"), "old");
        // Without overwrite, CREATE_NEW throws on the existing file; with retries set to 1 that is
        // two attempts, and the last error escapes.
        assertThrows(FileAlreadyExistsException.class, () -> new HttpRequest(URL, 1).writeFile(existing));
        // The failed open never created the file, so it is not deleted and keeps its old text.
        assertEquals("old", Files.readString(existing));

        Path missing = dir.resolve("missing.txt");
        // An unserved URL fails every attempt; the test expects the file never to appear.
        assertThrows(IOException.class, () -> new HttpRequest("https://cdn.loader.example/http/missing.txt", 1).writeFile(missing, true));
        assertFalse(Files.exists(missing));
        assertFalse(Files.exists(dir.resolve("missing.txt.part")));
    }

    @Test
    void retriesADownloadThatBrokeOffHalfway() throws Exception {
        // The handler sends half of this body on every request, and the rest only from the second
        // request on.
        byte[] body = "whole content".getBytes();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port, read back below to build the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, with its length not known
            // ahead.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            // Only the first request throws, so the client sees a cut stream once and a whole one
            // on the retry.
            if (requests.getAndIncrement() == 0) {
                // The first answer breaks off halfway
                throw new IOException("broken off");
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        try {
            Path file = dir.resolve("broken.txt");
            // Without overwrite the first attempt creates the file with CREATE_NEW and deletes it
            // on failure, so the retry can create it again; retries 1 allows exactly this second
            // attempt.
            new HttpRequest("https://cdn.loader.example:" + server.getAddress().getPort() + "/broken.txt", 1).writeFile(file);
            assertEquals("whole content", Files.readString(file));
        } finally {
            server.stop(0);
        }
    }

}
