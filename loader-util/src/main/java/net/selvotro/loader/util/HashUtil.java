package net.selvotro.loader.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtil {

    public static String sha1(byte[] bytes) {
        return DigestUtils.sha1Hex(bytes);
    }

    /**
     * A missing file yields false rather than throwing; read failures still throw.
     */
    public static boolean compareSHA1(String sha1, Path path) throws IOException {
        if (!Files.exists(path)) {
            return false;
        }

        byte[] bytes = Files.readAllBytes(path);

        return compareSHA1(sha1, bytes);
    }

    /**
     * Case-sensitive, so the expected hash must be lowercase hex, as sha1Hex produces; a missing
     * (null) hash matches nothing.
     */
    public static boolean compareSHA1(String sha1, byte[] bytes) {
        return sha1 != null && sha1.equals(sha1(bytes));
    }

}
