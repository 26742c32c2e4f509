package net.selvotro.loader.chain;

import com.google.gson.Gson;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.selvotro.loader.FeatherEntrypoint;
import net.selvotro.loader.util.HashUtil;
import net.selvotro.loader.util.HttpRequest;
import net.selvotro.loader.util.Logger;
import net.selvotro.loader.util.json.Library;
import net.selvotro.loader.util.json.LoaderIndex;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

@SuppressWarnings({"UseOfSystemOutOrSystemErr"})
public class ChainEntrypoint implements PreLaunchEntrypoint {
    private static final Gson GSON = new Gson();

    private static final boolean LOCAL = Boolean.getBoolean("dawn.loader.local");

    private static final boolean LOCAL_ONLY = Boolean.getBoolean("dawn.loader.local-only");

    private static final String INDEX_URL = System.getProperty(
            "dawn.loader.index",
            "https://cdn.loader.example/files/standalone/chainloader/index.json"
    );

    @Override
    public void onPreLaunch() {
        Logger.debug("Chain-Loader is loading Dawn-Loader");

        String chainLoaderVersion = FabricLoaderImpl.INSTANCE.getModContainer("dawn-loader").get().getMetadata().getVersion().getFriendlyString();
        Path featherLoaderPath = FabricLoaderImpl.INSTANCE.getGameDir().resolve("dawn-loader");

        try {
            HttpRequest request = new HttpRequest(INDEX_URL);
            LoaderIndex index = GSON.fromJson(request.get(), LoaderIndex.class);

            if (index.chainLoader != null && index.chainLoader.version != null) {
                // If loader version outdated, alert the user and open new jar download page
                if (isLeftVersionSmaller(chainLoaderVersion, index.chainLoader.version)) {
                    Logger.error("Chain-Loader version outdated! Expected: " + index.chainLoader.version + " but got: " + chainLoaderVersion);
                    Desktop.getDesktop().browse(new URI(index.chainLoader.openUrl));
                    System.exit(1);

                    return;
                } else if (!chainLoaderVersion.equals(index.chainLoader.version)) {
                    Logger.debug("More recent version of Chain-Loader found: {}. Assuming development environment", index.chainLoader.version);
                }
            }

            // Libraries Download & Load
            for (Library library : index.libraries) {
                Path path = featherLoaderPath.resolve("libs").resolve(library.name);

                if (!LOCAL && !LOCAL_ONLY && !HashUtil.compareSHA1(library.sha1, path)) {
                    new HttpRequest(library.url).writeFile(path, true);
                    verifyDownload(library.sha1, path);
                }

                if (library.classpath) {
                    FabricLauncherBase.getLauncher().addToClassPath(path);
                }
            }

            List<LoaderIndex.FabricLoader> fabricLoaders = index.fabricLoader.stream().sorted((a, b) -> {
                if (isLeftVersionSmaller(a.minimumVersion, b.minimumVersion)) {
                    return 1;
                } else if (isLeftVersionSmaller(b.minimumVersion, a.minimumVersion)) {
                    return -1;
                } else {
                    return 0;
                }
            }).toList();

            String fabricLoaderVersion = FabricLoaderImpl.INSTANCE.getModContainer("fabricloader").get().getMetadata().getVersion().getFriendlyString();

            Logger.debug("Attempting to load Fabric Loader API implementation for {}", fabricLoaderVersion);

            for (LoaderIndex.FabricLoader fabricLoader : fabricLoaders) {
                // Load only the newest implementation whose minimum version is met
                if (isLeftVersionSmaller(fabricLoaderVersion, fabricLoader.minimumVersion)) {
                    Logger.debug("Skipping Fabric-Loader {}, min version {}", fabricLoader.name, fabricLoader.minimumVersion);
                    continue;
                }

                Logger.debug("Loading Fabric-Loader {}", fabricLoader.name);

                Path path = featherLoaderPath.resolve("libs").resolve(fabricLoader.name);

                if (!LOCAL && !LOCAL_ONLY && !HashUtil.compareSHA1(fabricLoader.sha1, path)) {
                    new HttpRequest(fabricLoader.url).writeFile(path, true);
                    verifyDownload(fabricLoader.sha1, path);
                }

                FabricLauncherBase.getLauncher().addToClassPath(path);
                break;
            }

            new FeatherEntrypoint().onPreLaunch(index);
        } catch (Exception e) {
            Logger.error("Unable to launch Dawn", e);
            System.exit(1);
        }
    }

    /**
     * Ensures a freshly downloaded file matches the SHA-1 announced in the index.
     *
     * @param sha1 expected SHA-1 from the index
     * @param path downloaded file
     * @throws IOException if the file content does not match
     */
    private static void verifyDownload(String sha1, Path path) throws IOException {
        if (sha1 != null && !HashUtil.compareSHA1(sha1, path)) {
            throw new IOException("SHA-1 mismatch for downloaded file " + path);
        }
    }

    /**
     * Check left version number is smaller than the right side
     * This assumes a semantic versioning where each block is split with '.' (dot)
     *
     * @param left  left version number
     * @param right right version number
     * @return if left version number is smaller than right
     */
    private boolean isLeftVersionSmaller(String left, String right) {
        String[] v1 = left.split("\\.");
        String[] v2 = right.split("\\.");

        for (int i = 0; i < 3; i++) {
            int versionNumber1 = Integer.parseInt(v1[i]);
            int versionNumber2 = Integer.parseInt(v2[i]);

            // If right version number is bigger it means left version is smaller
            if (versionNumber1 < versionNumber2) return true;

                // If either one version is lesser or bigger break the loop as we already
                // know which version is bigger or lower
            else if (versionNumber1 > versionNumber2) return false;
        }

        // If none produced result it means both version numbers are equal
        return false;
    }
}
