// Stand-in for Fabric Loader's mod candidate: a builtin mod, or a jar or folder holding a fabric.mod.json.
package net.fabricmc.loader.impl.discovery;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModCandidateImpl {

    private final LoaderModMetadata metadata;
    private final boolean requiresRemap;
    private List<Path> paths;

    private ModCandidateImpl(LoaderModMetadata metadata, List<Path> paths, boolean requiresRemap) {
        this.metadata = metadata;
        this.paths = paths;
        this.requiresRemap = requiresRemap;
    }

    public static ModCandidateImpl createBuiltin(String id, String version) {
        // The paths are always empty here, whereas Fabric Loader gives a builtin mod the paths of
        // its code, such as the game jars.
        return new ModCandidateImpl(LoaderModMetadata.builtin(id, version), List.of(), false);
    }

    /**
     * Reads the fabric.mod.json of a jar or folder; null when it holds none.
     */
    static ModCandidateImpl read(Path path, boolean requiresRemap) throws ModResolutionException {
        try {
            JsonObject json;
            if (Files.isDirectory(path)) {
                Path file = path.resolve("fabric.mod.json");
                if (!Files.exists(file)) {
                    return null;
                }
                json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } else {
                try (ZipFile zip = new ZipFile(path.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) {
                        return null;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    }
                }
            }
            return new ModCandidateImpl(new LoaderModMetadata(json, "fabric"), List.of(path), requiresRemap);
        } catch (Exception e) {
            throw new ModResolutionException("Unable to read the mod metadata of " + path, e);
        }
    }

    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    public String getId() {
        return metadata.getId();
    }

    public Collection<String> getProvides() {
        return metadata.getProvides();
    }

    public boolean isBuiltin() {
        return metadata.getType().equals("builtin");
    }

    public boolean getRequiresRemap() {
        return requiresRemap;
    }

    public boolean hasPath() {
        return !paths.isEmpty();
    }

    public List<Path> getPaths() {
        return paths;
    }

    public void setPaths(List<Path> paths) {
        this.paths = paths;
    }

    /**
     * Extracts a nested jar in the real loader; the stand-in finds none, so a candidate without a
     * path has nothing to copy.
     */
    public Path copyToDir(Path dir, boolean temp) throws IOException {
        throw new IOException("The stand-in loader has no nested jar for " + getId());
    }

    @Override
    public String toString() {
        return getId() + " " + paths;
    }

}
