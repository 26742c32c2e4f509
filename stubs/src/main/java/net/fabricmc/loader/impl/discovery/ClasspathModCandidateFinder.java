// Stand-in for Fabric Loader's classpath finder: every entry of java.class.path.
package net.fabricmc.loader.impl.discovery;

import java.io.File;
import java.nio.file.Path;
import java.util.function.BiConsumer;

public class ClasspathModCandidateFinder implements ModCandidateFinder {

    @Override
    public void findCandidates(BiConsumer<Path, Boolean> out) {
        // This takes every entry in any environment; Fabric Loader does so only in development.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                out.accept(Path.of(entry), false);
            }
        }
    }

}
