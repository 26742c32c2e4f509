/*
 * Runs the pre-launch step. onPreLaunch starts inject on a worker thread, calls run on a new
 * WindowRenderer on the calling thread, and waits for the worker before forcing the mixin entry.
 * inject moves through fixed stages: a Java version check, the asset list fetch, the asset and
 * library update, an optional Fabric API download, then mod resolution. It reaches the window only
 * through WindowRenderer.INSTANCE. Each failing stage logs, shows an error, queues termination and
 * returns, so a later stage runs only after the earlier ones succeed.
 */
package net.selvotro.loader;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.selvotro.loader.api.FabricLoader;
import net.selvotro.loader.api.ModResolver;
import net.selvotro.loader.api.RuntimeModLoader;
import net.selvotro.loader.error.DownloadStageException;
import net.selvotro.loader.error.MissingMetadataException;
import net.selvotro.loader.error.UnsupportedPlatformException;
import net.selvotro.loader.inject.AssetHandler;
import net.selvotro.loader.ui.LaunchState;
import net.selvotro.loader.ui.WindowRenderer;
import net.selvotro.loader.util.HttpRequest;
import net.selvotro.loader.util.Logger;
import net.selvotro.loader.util.Util;
import net.selvotro.loader.util.error.HttpRequestException;
import net.selvotro.loader.util.json.FabricAPIVersion;
import net.selvotro.loader.util.json.LoaderIndex;

public class FeatherEntrypoint {

    public void onPreLaunch(LoaderIndex loaderIndex) {
        // inject never receives this local object; it talks to the window through
        // WindowRenderer.INSTANCE instead.
        final WindowRenderer renderer = new WindowRenderer();

        // Injection runs off the calling thread so that renderer.run() below can occupy this
        // thread at the same time.
        final Thread t = new Thread(() -> inject(loaderIndex));
        t.start();

        renderer.run();
        try {
            // Waiting here means forceMixinEntry runs only after inject has returned, whether it
            // finished or stopped on an error; an interrupt while waiting is rethrown unchecked.
            t.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        RuntimeModLoader.forceMixinEntry();
    }

    /**
     * Actually do loader injection to the classpath and download assets.
     */
    public void inject(final LoaderIndex loaderIndex) {
        final String gameVersion = FabricLoader.getGameVersion();
        Logger.info("Feather-Loader for game version {}", gameVersion);
        WindowRenderer.INSTANCE.setLaunchState(LaunchState.CHECKING);

        // Check if Java version is supported
        try {
            // The version comes back as a string. A plain major number such as "17" parses and
            // passes, and "16" fails the check below. A value that is not a whole number, such as
            // "1.8", makes parseInt throw and lands in the catch that reports the version as
            // undetermined.
            final int javaVersion = Integer.parseInt(ModResolver.getModVersion("java"));
            if(javaVersion < 17) {
                Logger.error("Java version {} is not supported", javaVersion);
                WindowRenderer.INSTANCE.error("Java 17 or higher is required");
                WindowRenderer.INSTANCE.statusSubtitle("You are currently using Java " + javaVersion);
                WindowRenderer.INSTANCE.queueTermination(0);
                return;
            }
        } catch (Exception e) {
            Logger.error("Failed to get Java version", e);
            WindowRenderer.INSTANCE.error("Unable to determine Java Version");
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        }

        // One Util is shared by the asset handler, the Fabric API lookup and the final resolve, so
        // all three read the same GSON, DIR and LOCAL_ONLY settings.
        final Util util = new Util();
        final AssetHandler assetHandler = new AssetHandler(util);

        // Retrieve asset list
        try {
            assetHandler.fetchList();
        } catch (final HttpRequestException | IOException e) {
            Logger.error("Failed to fetch assets", e);
            WindowRenderer.INSTANCE.error("Failed to fetch assets");
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        } catch (MissingMetadataException e) {
            Logger.error("Failed to find metadata for game version {}", gameVersion);
            WindowRenderer.INSTANCE.error(e.getMessage());
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        }

        // The total is the sum of assets, libraries and native library groups; updateAssetsAndLibs
        // advances progress once per item it handles, so the bar is full when all of them are
        // done.
        final int totalAssets = assetHandler.count();
        WindowRenderer.INSTANCE.setTotalProgress(totalAssets);

        // Retrieve assets
        try {
            assetHandler.updateAssetsAndLibs(loaderIndex);
        } catch (final HttpRequestException | IOException e) {
            Logger.error("Failed to update", e);
            WindowRenderer.INSTANCE.error("Failed to update");
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        } catch (UnsupportedPlatformException e) {
            Logger.error("Unsupported platform! Tried to launch on {}", e.getPlatform());
            Logger.error(e);
            WindowRenderer.INSTANCE.error(e.getPlatform() + " is currently not supported!");
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        } catch (DownloadStageException e) {
            Logger.error("Unable to download assets", e);
            WindowRenderer.INSTANCE.error(e.getMessage());
            WindowRenderer.INSTANCE.queueTermination(0);
            return;
        }

        // Download Fabric API if not having any
        if (!hasFabricAPI()) {
            try {
                Logger.error("Fabric-API is likely not loaded");

                final HttpRequest request = new HttpRequest("https://loader.modclient.example/fabric_api.json");

                final Type type = new TypeToken<Map<String, FabricAPIVersion>>() {
                }.getType();
                // The remote JSON maps a game version string to its Fabric API entry; a version
                // missing from that map stops the launch with a request to install Fabric API by
                // hand.
                final Map<String, FabricAPIVersion> versions = util.GSON.fromJson(request.get(), type);

                final FabricAPIVersion version = versions.get(gameVersion);
                if (version == null) {
                    Logger.error("Fabric-API version not found for {}", gameVersion);
                    WindowRenderer.INSTANCE.error("Please install Fabric-API for " + gameVersion);
                    WindowRenderer.INSTANCE.queueTermination(0);
                    return;
                }

                // The file name is the last path segment of the download URL, URL-decoded; for
                // example, a URL ending in "fabric-api-0.1%2B1.19.jar" gives
                // mods/fabric-api-0.1+1.19.jar.
                final Path destination = FabricLoader.getGameDir()
                        .resolve("mods")
                        .resolve(URLDecoder.decode(version.url.substring(version.url.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
                // A download happens only when that file is missing and LOCAL_ONLY is off, and a
                // fresh download ends this run with a request to restart. An existing file, or
                // local-only mode, falls through to launching.
                if (!Files.exists(destination) && !util.LOCAL_ONLY) {
                    Logger.info("Downloading Fabric-API version {}", version.sha1);
                    final HttpRequest apiRequest = new HttpRequest(version.url);
                    apiRequest.writeFile(destination);
                    WindowRenderer.INSTANCE.status("Fabric-API automatically downloaded,");
                    WindowRenderer.INSTANCE.statusSubtitle("please restart Feather");
                    WindowRenderer.INSTANCE.queueTermination(0);
                    return;
                } else {
                    Logger.debug("Fabric-API found, skipping download...");
                }
            } catch (final HttpRequestException | IOException e) {
                Logger.error("Failed to fetch Fabric API", e);
                WindowRenderer.INSTANCE.error("Unable to download Fabric API");
                WindowRenderer.INSTANCE.queueTermination(0);
                return;
            }
        }

        // Launch
        WindowRenderer.INSTANCE.status("Launching Feather...");
        try {
            // Any exception while resolving from util.DIR is caught, so the window is closed only
            // after resolution succeeds.
            ModResolver.resolveFeather(util.DIR);
            WindowRenderer.INSTANCE.close();
            Logger.debug("Feather-Loader has finished injecting mods");
        } catch (Exception e) {
            Logger.error("Failed to inject mods", e);
            WindowRenderer.INSTANCE.error("Unable to launch");
            WindowRenderer.INSTANCE.queueTermination(0);
        }

    }

    /**
     * The mod id depends on the game version: 1.17.1 and 1.19 look for "fabric", and every other
     * version looks for "fabric-api".
     */
    private boolean hasFabricAPI() {
        final String gameVersion = FabricLoader.getGameVersion();
        if (
                gameVersion.equals("1.17.1") ||
                        gameVersion.equals("1.19")
        ) {
            return ModResolver.isModLoaded("fabric");
        }

        return ModResolver.isModLoaded("fabric-api");
    }

}
