package net.selvotro.loader.util;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

        Path file = Files.writeString(dir.resolve("file.txt"), "old");
        List<Double> speeds = new ArrayList<>();
        HttpRequest request = new HttpRequest(URL);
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
        assertThrows(FileAlreadyExistsException.class, () -> new HttpRequest(URL, 1).writeFile(existing));
        assertEquals("old", Files.readString(existing));

        Path missing = dir.resolve("missing.txt");
        assertThrows(IOException.class, () -> new HttpRequest("https://cdn.loader.example/http/missing.txt", 1).writeFile(missing, true));
        assertFalse(Files.exists(missing));
        assertFalse(Files.exists(dir.resolve("missing.txt.part")));
    }

}
