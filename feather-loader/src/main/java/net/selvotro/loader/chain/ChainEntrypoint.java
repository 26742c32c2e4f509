/*
 * Runs at Fabric pre-launch: fetches a JSON index over HTTPS and, if this mod's version is older
 * than the index's, opens the index's page in a browser and exits. Otherwise it downloads and
 * SHA-1-checks the listed libraries into feather-loader/libs under the game directory. It then
 * adds the first compatible Fabric loader implementation jar to the classpath and hands the index
 * to FeatherEntrypoint. Any exception ends the process with status 1.
 */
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

/**
 * Bulk of the loading code, loads the Fabric-Loader API implementation and the Feather-Entrypoint
 */
public class ChainEntrypoint implements PreLaunchEntrypoint {

    private static final Gson GSON = new Gson();
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * either flag skips downloads and uses whatever file already sits at the path.
     */
    private static final boolean LOCAL = Boolean.getBoolean("feather.loader.local");
    private static final boolean LOCAL_ONLY = Boolean.getBoolean("feather.loader.local-only");

    /**
     * Downloads and loads the relevant Fabric loader implementation depending on the running Fabric loader version.
     */
    @Override
    public void onPreLaunch() {
        Logger.debug("Chain-Loader is loading Feather-Loader");

        final String chainLoaderVersion = FabricLoaderImpl.INSTANCE.getModContainer("feather-loader")
                .get()
                .getMetadata()
                .getVersion()
                .getFriendlyString();
        final Path featherLoaderPath = FabricLoaderImpl.INSTANCE.getGameDir().resolve("feather-loader");

        try {
            HttpRequest request = new HttpRequest("https://loader.example/index.json");
            LoaderIndex index = GSON.fromJson(request.get(), LoaderIndex.class);

            if (index.chainLoader != null && index.chainLoader.version != null) {
                // An older installed version is fatal, while a newer installed version only logs,
                // so a development build can run against an older index.
                if (isLeftVersionSmaller(chainLoaderVersion, index.chainLoader.version)) {
                    Logger.error("Chain-Loader version outdated! Expected: " + index.chainLoader.version + " but got: "
                            + chainLoaderVersion);

                    Desktop.getDesktop().browse(new URI(index.chainLoader.openUrl));
                    System.exit(1);
                    return;
                } else if (!chainLoaderVersion.equals(index.chainLoader.version)) {
                    Logger.debug(
                            "More recent version of Chain-Loader found: {}. Assuming development environment",
                            index.chainLoader.version
                    );
                }
            }

            for (Library library : index.libraries) {
                final Path path = featherLoaderPath.resolve("libs").resolve(library.name);

                // A download happens only when the stored file does not match the expected SHA-1,
                // and verifyDownload turns a mismatch after downloading into an IOException that
                // reaches the catch below.
                if (!LOCAL && !LOCAL_ONLY && !HashUtil.compareSHA1(library.sha1, path)) {
                    new HttpRequest(library.url).writeFile(path, true);
                    verifyDownload(library.sha1, path);
                }

                if (library.classpath) {
                    FabricLauncherBase.getLauncher().addToClassPath(path);
                }
            }
            
            // The comparator returns 1 when a's minimum is smaller, so entries sort by
            // minimumVersion descending, for example 0.15.0 before 0.14.0.
            List<LoaderIndex.FabricLoader> fabricLoaders = index.fabricLoader.stream()
                .sorted((a, b) -> {
                    if (isLeftVersionSmaller(a.minimumVersion, b.minimumVersion)) {
                        return 1;
                    } else if (isLeftVersionSmaller(b.minimumVersion, a.minimumVersion)) {
                        return -1;
                    } else {
                        return 0;
                    }
                })
                .toList();

            final String fabricLoaderVersion = FabricLoaderImpl.INSTANCE.getModContainer("fabricloader")
                .get()
                .getMetadata()
                .getVersion()
                .getFriendlyString();

            Logger.debug("Attempting to load Fabric Loader API implementation for {}", fabricLoaderVersion);

            for (LoaderIndex.FabricLoader fabricLoader : fabricLoaders) {
                // With the running version at 0.14.5, an entry needing 0.15.0 is skipped and the
                // 0.14.0 entry is loaded, after which the loop breaks. If every entry is skipped,
                // no jar is added and FeatherEntrypoint still runs.
                if (isLeftVersionSmaller(fabricLoaderVersion, fabricLoader.minimumVersion)) {
                    Logger.debug("Skipping Fabric-Loader {}, min version {}", fabricLoader.name, fabricLoader.minimumVersion);
                    continue;
                }

                Logger.debug("Loading Fabric-Loader {}", fabricLoader.name);

                final Path path = featherLoaderPath.resolve("libs").resolve(fabricLoader.name);

                if (!LOCAL && !LOCAL_ONLY && !HashUtil.compareSHA1(fabricLoader.sha1, path)) {
                    new HttpRequest(fabricLoader.url).writeFile(path, true);
                    verifyDownload(fabricLoader.sha1, path);
                }

                FabricLauncherBase.getLauncher().addToClassPath(path);
                break;
            }

            // once the fabric loader is loaded we can
            // then load our feather entrypoint
            new FeatherEntrypoint().onPreLaunch(index);
        } catch (Exception ex) {
            // This also catches failures from the version comparison and from the browser call,
            // since nothing inside the try handles them separately.
            Logger.error("Unable to launch Feather", ex);
            System.exit(1);
        }
    }

    /**
     * Throwing here, instead of returning a flag, stops the whole launch through the catch in
     * onPreLaunch.
     */
    private static void verifyDownload(String sha1, Path path) throws IOException {
        if (!HashUtil.compareSHA1(sha1, path)) {
            throw new IOException("SHA-1 mismatch for downloaded file " + path);
        }
    }

    /**
     * Compares exactly the first three dot-separated parts as integers, so "1.10.0" is not smaller
     * than "1.9.2" because 10 > 9, and equal versions give false. Extra parts are ignored. Fewer
     * than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric part such as
     * "3-beta" throws NumberFormatException.
     */
    private boolean isLeftVersionSmaller(String version1, String version2) {
        final String[] v1 = version1.split("\\.");
        final String[] v2 = version2.split("\\.");

        for (int i = 0; i < 3; i++) {
            int versionNumber1 = Integer.parseInt(v1[i]);
            int versionNumber2 = Integer.parseInt(v2[i]);

            if (versionNumber1 < versionNumber2) {
                return true;
            }

            if (versionNumber1 > versionNumber2) {
                return false;
            }
        }

        return false;
    }
}
