// Stand-in for Fabric Loader's candidate finder: hands each path that may hold a mod to the discoverer.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public interface ModCandidateFinder {

    /**
     * Hands each path on, with whether it needs remapping.
     */
    void findCandidates(BiConsumer<Path, Boolean> out) throws IOException;

    /**
     * The jars directly inside a folder, none when the folder is missing.
     */
    static void findJars(Path dir, boolean requiresRemap, BiConsumer<Path, Boolean> out) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(path -> path.getFileName().toString().endsWith(".jar") && Files.isRegularFile(path))
                    .sorted()
                    .forEach(path -> out.accept(path, requiresRemap));
        }
    }

}
