// Stand-in for Fabric Loader's folder finder: the jars in one folder, such as mods/.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiConsumer;

public class DirectoryModCandidateFinder implements ModCandidateFinder {

    private final Path path;
    private final boolean requiresRemap;

    public DirectoryModCandidateFinder(Path path, boolean requiresRemap) {
        this.path = path;
        this.requiresRemap = requiresRemap;
    }

    @Override
    public void findCandidates(BiConsumer<Path, Boolean> out) throws IOException {
        ModCandidateFinder.findJars(path, requiresRemap, out);
    }

}
