// Stand-in for Fabric Loader's argument finder: the jars and folders listed in -Dfabric.addMods.
package net.fabricmc.loader.impl.discovery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

public class ArgumentModCandidateFinder implements ModCandidateFinder {

    private final boolean requiresRemap;

    public ArgumentModCandidateFinder(boolean requiresRemap) {
        this.requiresRemap = requiresRemap;
    }

    @Override
    public void findCandidates(BiConsumer<Path, Boolean> out) throws IOException {
        String list = System.getProperty("fabric.addMods");
        if (list == null) {
            return;
        }
        // Entries starting with @ are used as plain paths here; Fabric Loader reads such an entry
        // as a file listing paths.
        for (String entry : list.split(File.pathSeparator)) {
            Path path = Path.of(entry);
            if (Files.isDirectory(path)) {
                ModCandidateFinder.findJars(path, requiresRemap, out);
            } else if (!entry.isEmpty()) {
                out.accept(path, requiresRemap);
            }
        }
    }

}
