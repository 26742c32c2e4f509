/*
 * Checks compareSHA1 against a known digest, a missing file, an altered digest and a null expected
 * value; each case except the matching file gives false.
 */
package net.selvotro.loader.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HashUtilTest {

    /**
     * The expected digest of the file this test writes with the text "content".
     */
    private static final String CONTENT_SHA1 = "040f06fd774092478d450774f5ba30c5da78acc8";

    @Test
    void comparesTheSha1OfAFile(@TempDir Path dir) throws IOException {
        Path file = Files.writeString(dir.resolve("file"), "content");

        assertTrue(HashUtil.compareSHA1(CONTENT_SHA1, file));
        // A missing file yields false rather than an exception.
        assertFalse(HashUtil.compareSHA1(CONTENT_SHA1, dir.resolve("missing")));
        assertFalse(HashUtil.compareSHA1(CONTENT_SHA1.replace('4', '5'), file));
        assertFalse(HashUtil.compareSHA1(null, file));
    }

}
