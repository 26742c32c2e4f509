// Stand-in for Fabric Loader's runtime remapper (development only): the stand-in has no mappings, so
// a remapped jar is a copy of the jar, put in the output folder.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;

public final class RuntimeModRemapper {

    public static void remap(Collection<ModCandidateImpl> modCandidates, Path tmpDir, Path outputDir) {
        try {
            Files.createDirectories(outputDir);
            for (ModCandidateImpl candidate : modCandidates) {
                if (candidate.getRequiresRemap() && candidate.hasPath() && Files.isRegularFile(candidate.getPaths().get(0))) {
                    Path source = candidate.getPaths().get(0);
                    Path target = outputDir.resolve(source.getFileName());
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    candidate.setPaths(List.of(target));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to remap mods", e);
        }
    }

}
