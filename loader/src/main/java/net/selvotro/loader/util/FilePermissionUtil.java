/*
 * Marks a file executable for owner, group and others, keeping its other permission bits.
 */
package net.selvotro.loader.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class FilePermissionUtil {

    /**
     * Adds execute permission for owner, group and others (POSIX file systems only).
     */
    public static void setExecutable(Path path) throws IOException {
        // The current set is read, extended and written back, so read and write bits stay as they
        // were; on a non-POSIX file system this read throws UnsupportedOperationException.
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
        permissions.add(PosixFilePermission.OWNER_EXECUTE);
        permissions.add(PosixFilePermission.GROUP_EXECUTE);
        permissions.add(PosixFilePermission.OTHERS_EXECUTE);
        Files.setPosixFilePermissions(path, permissions);
    }

}
