/*
 * Merges the access-widener file of each mod in a list into the running Fabric loader's single
 * access widener. The reader is built once around that shared widener, so entries from every mod
 * add up in it. Each mod's file is read from its first code-source path, either a folder or an
 * archive opened as a zip file system. The first file that fails to read stops the loop, and the
 * exception names both the file and the mod id.
 */
package net.selvotro.loader.api;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.accesswidener.AccessWidenerReader;
import net.fabricmc.loader.impl.ModContainerImpl;

public class FabricLoaderImpl {

    /**
     * Reads the access-widener file that each mod names, from the mod's jar or folder, into the
     * running loader's access widener, in the runtime namespace. Mods that name none are skipped.
     */
    public static void loadAccessWideners(List<ModContainerImpl> mods) {
        // All mods feed this one reader, so their entries are written into the same widener the
        // loader already holds.
        AccessWidenerReader reader = new AccessWidenerReader(net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE.getAccessWidener());

        for (ModContainerImpl mod : mods) {
            String accessWidener = mod.getMetadata().getAccessWidener();
            if (accessWidener == null) {
                continue;
            }

            // Only the first code-source path is searched, even when a mod has several.
            Path codeSource = mod.getCodeSourcePaths().get(0);
            try {
                // For an unpacked mod folder, the file name resolves against the folder itself.
                if (Files.isDirectory(codeSource)) {
                    reader.read(Files.readAllBytes(codeSource.resolve(accessWidener)), FabricLoader.getTargetNamespace());
                } else {
                    // A jar is opened as a zip file system and closed once the bytes are read.
                    try (FileSystem jar = FileSystems.newFileSystem(codeSource)) {
                        reader.read(Files.readAllBytes(jar.getPath(accessWidener)), FabricLoader.getTargetNamespace());
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a named file that is absent, ends the whole call; the
                // message carries the mod id, which callers can match on.
                throw new RuntimeException(String.format("Failed to read accessWidener file %s from mod %s", accessWidener, mod.getMetadata().getId()), e);
            }
        }
    }

}
