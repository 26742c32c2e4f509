/*
 * Downloads and checks the game's assets, libraries and native libraries, and puts the jars on the
 * classpath. fetchList must run first. It follows the launcher version index to the entry named
 * "<gameVersion>-fabric", then to that version's index and its asset index, and stores
 * versionIndex and assets, which count and updateAssetsAndLibs read; called earlier, both would
 * hit null fields. updateAssetsAndLibs checks the platform, then handles assets and libraries in
 * parallel on its own pool and natives one by one, advancing progress once per item. A failure in
 * a stage surfaces as DownloadStageException carrying the unwrapped cause.
 */
package net.selvotro.loader.inject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.selvotro.loader.api.FabricLoader;
import net.selvotro.loader.error.DownloadStageException;
import net.selvotro.loader.error.Exceptions;
import net.selvotro.loader.error.MissingMetadataException;
import net.selvotro.loader.error.PropagatedException;
import net.selvotro.loader.error.UnsupportedPlatformException;
import net.selvotro.loader.ui.LaunchState;
import net.selvotro.loader.ui.WindowRenderer;
import net.selvotro.loader.util.FilePermissionUtil;
import net.selvotro.loader.util.HashUtil;
import net.selvotro.loader.util.HttpRequest;
import net.selvotro.loader.util.Logger;
import net.selvotro.loader.util.Util;
import net.selvotro.loader.util.error.HttpRequestException;
import net.selvotro.loader.util.json.GameLauncherIndex;
import net.selvotro.loader.util.json.GameLauncherVersionIndex;
import net.selvotro.loader.util.json.LoaderIndex;
import net.selvotro.loader.util.json.MetaFile;

public class AssetHandler {

    /**
     * Shared settings: GSON for parsing, FEATHER_ROOT and DIR as storage roots, and the LOCAL_ONLY
     * and CLIENT_LOCAL_ONLY flags that skip downloads.
     */
    private final Util util;
    private final Path ASSET_ROOT;
    /**
     * A parallel stream started from a task in this pool runs inside it, so asset and library
     * downloads use this pool of parallelism 20 instead of the common pool.
     */
    private final ForkJoinPool pool = new ForkJoinPool(20);

    /**
     * Both lists are filled by fetchList and stay null until it has run.
     */
    private MetaFile[] assets;
    private GameLauncherVersionIndex versionIndex;

    public AssetHandler(final Util util) {
        this.util = util;
        ASSET_ROOT = util.FEATHER_ROOT.resolve("assets");
    }

    public void fetchList() throws HttpRequestException, IOException, MissingMetadataException {
        final String gameVersion = FabricLoader.getGameVersion();

        final String VERSION_INDEX = "https://launcher.modclient.example/release/version_index.json";
        HttpRequest request = new HttpRequest(VERSION_INDEX);
        final String json = request.get();

        final GameLauncherIndex index = this.util.GSON.fromJson(json, GameLauncherIndex.class);
        // Only the first metadata entry named exactly "<gameVersion>-fabric" is used, for example
        // "1.19-fabric" for game version 1.19; no match raises MissingMetadataException, whose
        // message the caller shows.
        final Optional<GameLauncherIndex.Metadata> optionalVersionMetadata = index.metadata
                .stream()
                .filter(metadata -> metadata.name.equals(gameVersion + "-fabric"))
                .findFirst();
        if(optionalVersionMetadata.isEmpty()){
            throw new MissingMetadataException(gameVersion);
        }
        GameLauncherIndex.Metadata versionMetadata = optionalVersionMetadata.get();
        // The matched entry only points to the per-version index, which in turn supplies the asset
        // index URL and the library lists read later.
        this.versionIndex = this.util.GSON.fromJson(new HttpRequest(versionMetadata.info.url).get(), GameLauncherVersionIndex.class);

        request = new HttpRequest(this.versionIndex.assetIndex.url);

        this.assets = this.util.GSON.fromJson(request.get(), MetaFile[].class);
    }

    public int count() {
        // One unit per asset, per library and per native library group, matching the single
        // progress call each of them makes in updateAssetsAndLibs when handled without error.
        return this.assets.length + this.versionIndex.libraries.size() + this.versionIndex.nativeLibraries.size();
    }

    public void updateAssetsAndLibs(final LoaderIndex loaderIndex) throws HttpRequestException, IOException, UnsupportedPlatformException, DownloadStageException {
        final String rawOsName = System.getProperty("os.name").toLowerCase();
        // The OS name is reduced to three values: a name starting with "win" gives windows, one
        // starting with "mac" gives osx, and anything else counts as linux. On aarch64, "-arm" is
        // appended, so a Mac on ARM becomes "osx-arm".
        final String osName = rawOsName.startsWith("win") ? "windows" : rawOsName.startsWith("mac") ? "osx" : "linux";
        final String osArch = System.getProperty("os.arch");
        final String os = osArch.equals("aarch64") ? osName + "-arm" : osName;

        // The full platform key, including any arm suffix, must be in the loader index's supported
        // list, or nothing is downloaded.
        if (!loaderIndex.supportedPlatforms.contains(os)) {
            throw new UnsupportedPlatformException(os);
        }

        WindowRenderer.INSTANCE.setLaunchState(LaunchState.DOWNLOADING_ASSETS);
        try {
            // get() waits for the whole stream. An exception in one asset is wrapped by
            // Exceptions.propagate, arrives here as an ExecutionException and is rethrown as
            // DownloadStageException, whose constructor strips those wrapper layers.
            pool.submit(() -> Arrays.stream(assets).parallel().forEach(asset -> {
                try {
                    final Path assetPath = ASSET_ROOT.resolve(asset.name);

                    // An asset is fetched only when the file on disk does not match its SHA-1;
                    // matching files are counted without any request.
                    if (!HashUtil.compareSHA1(asset.hash, assetPath)) {
                        Files.createDirectories(assetPath.getParent());
                        Logger.debug("Downloading asset {}", asset.name);

                        final HttpRequest request = new HttpRequest("https://assets.modcdn.example/" + asset.name);

                        request.writeFile(assetPath, true);
                    }
                    WindowRenderer.INSTANCE.progress();
                } catch (HttpRequestException | IOException exception) {
                    Logger.error("Failed to download asset {}", asset.name, exception);
                    Exceptions.propagate(exception);
                }
            })).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new DownloadStageException("assets", e);
        }
        Logger.debug("Assets downloaded");

        WindowRenderer.INSTANCE.setLaunchState(LaunchState.DOWNLOADING_LIBRARIES);
        final String gameVersion = FabricLoader.getGameVersion();
        try {
            pool.submit(() -> this.versionIndex.libraries.stream().parallel().forEach(library -> {
                try {
                    // Libraries not flagged feather still count toward progress but are otherwise
                    // ignored.
                    if (!library.feather) {
                        WindowRenderer.INSTANCE.progress();
                        return;
                    }

                    // Skip the library if any rule targets another OS
                    if (library.rules != null) {
                        // Rules are compared with osName, without the arm suffix, and one rule
                        // naming a different OS is enough to skip; a library stays only when every
                        // one of its rules names the current OS.
                        for(GameLauncherVersionIndex.Rule rule : library.rules) {
                            if (!osName.equals(rule.os.name)) {
                                WindowRenderer.INSTANCE.progress();
                                return;
                            }
                        }
                    }

                    // Libraries outside the classpath list are handled only when their name
                    // contains "feather-fabric-<gameVersion>"; any other such library is counted
                    // and skipped.
                    if (!library.classpath) {
                        if (library.name.contains("feather-fabric-" + gameVersion)) {
                            // The mod jar is stored under DIR/feather-loader/mod/<gameVersion>,
                            // with the last path segment of the library name as its file name.
                            Path featherMod = this.util.DIR.resolve("feather-loader").resolve("mod").resolve(gameVersion).resolve(library.name.substring(library.name.lastIndexOf("/")+1));
                            // Either local-only flag puts the jar on disk on the classpath without
                            // downloading, even when its hash does not match.
                            if(HashUtil.compareSHA1(library.sha1, featherMod) || this.util.LOCAL_ONLY || this.util.CLIENT_LOCAL_ONLY) {
                                Logger.debug("Feather mod is up to date");
                                FabricLoader.addToClasspath(featherMod);
                                WindowRenderer.INSTANCE.progress();
                                return;
                            }

                            Logger.debug("Downloading {}", library.name);
                            HttpRequest libRequest = new HttpRequest(library.url);
                            libRequest.onDownloadSpeed(WindowRenderer.INSTANCE::setDownloadSpeed);
                            libRequest.writeFile(featherMod, true);
                            Logger.debug("Downloaded {}", library.name);
                            FabricLoader.addToClasspath(featherMod);
                        }
                        WindowRenderer.INSTANCE.progress();
                        return;
                    }

                    // Classpath libraries are checked only for existence, not by hash; an existing
                    // file or LOCAL_ONLY adds the path with no download.
                    final Path destination = this.util.DIR.resolve("libraries").resolve("java").resolve(library.name);
                    if (Files.exists(destination) || this.util.LOCAL_ONLY) {
                        FabricLoader.addToClasspath(destination);
                        WindowRenderer.INSTANCE.progress();
                        return;
                    }

                    Logger.debug("Downloading library {}", library.name);
                    HttpRequest libRequest = new HttpRequest(library.url);
                    libRequest.onDownloadSpeed(WindowRenderer.INSTANCE::setDownloadSpeed);
                    libRequest.writeFile(destination);
                    Logger.debug("Downloaded library {}", library.name);
                    FabricLoader.addToClasspath(destination);
                    WindowRenderer.INSTANCE.progress();
                } catch (final Exception exception) {
                    Logger.error("Failed to download lib {}", library.name, exception);
                    Exceptions.propagate(exception);
                }
            })).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new DownloadStageException("libs", e);
        }

        Logger.debug("Getting natives for {} / {}", osName, os);

        // Natives go into the first entry of java.library.path; for example, "/opt/a:/opt/b" on
        // Linux gives /opt/a.
        final Path nativePath = Paths.get(System.getProperty("java.library.path").split(File.pathSeparator)[0]);
        Logger.debug("Java library path: {}", nativePath);

        // Native groups are handled one at a time on the calling thread. Lookup uses the full key,
        // such as "linux-arm"; a group with no entry for that key, or whose entry is not flagged
        // feather, is only counted.
        for (GameLauncherVersionIndex.NativeLibraries natives : this.versionIndex.nativeLibraries) {
            GameLauncherVersionIndex.NativeLibrary library = natives.natives.get(os);
            if (library != null && library.feather) {
                Path destination = this.util.DIR.resolve("libraries").resolve("native").resolve(library.name);
                // The archive is downloaded when its hash differs, unless LOCAL_ONLY is set; an
                // IOException during the download becomes a DownloadStageException for the natives
                // stage.
                if (!HashUtil.compareSHA1(library.sha1, destination) && !this.util.LOCAL_ONLY) {
                    try {
                        Logger.debug("Downloading native library {} (expected {})", library.name, library.sha1);
                        HttpRequest libRequest = new HttpRequest(library.url);
                        libRequest.onDownloadSpeed(WindowRenderer.INSTANCE::setDownloadSpeed);
                        libRequest.writeFile(destination, true);
                        Logger.debug("Downloaded native library {}", library.name);
                    } catch (IOException e) {
                        Logger.error("Failed to download native library {} to {}", library.name, destination);
                        throw new DownloadStageException("natives", e);
                    }
                }

                // With a list of expected files, the archive is opened only when at least one
                // listed file in the native directory is missing or has a different hash, and then
                // only those files are rewritten.
                if(library.extractedFiles != null) {
                    boolean extracted = true;
                    for(MetaFile extractedFile : library.extractedFiles) {
                        if(!HashUtil.compareSHA1(extractedFile.hash, nativePath.resolve(extractedFile.name))) {
                            extracted = false;
                            break;
                        }
                    }

                    if(!extracted) {
                        Logger.debug("Extracting native library {}", destination);
                        // Only a ZipException becomes a DownloadStageException here; other
                        // IOExceptions from reading or writing leave the method as IOException.
                        try (final ZipFile zipFile = new ZipFile(destination.toFile())) {
                            for(MetaFile extractedFile : library.extractedFiles) {
                                final Path extractedPath = nativePath.resolve(extractedFile.name);
                                if(HashUtil.compareSHA1(extractedFile.hash, extractedPath)) {
                                    continue;
                                }

                                final ZipEntry extractedEntry = zipFile.getEntry(extractedFile.name);
                                if (extractedEntry.isDirectory()) {
                                    Files.createDirectories(extractedPath);
                                    continue;
                                }

                                Files.createDirectories(extractedPath.getParent());

                                try (InputStream in = zipFile.getInputStream(extractedEntry);
                                     OutputStream out = Files.newOutputStream(extractedPath)) {
                                    in.transferTo(out);
                                }

                                // On osx and linux, each written file is marked executable.
                                if (osName.equals("osx") || osName.equals("linux")) {
                                    FilePermissionUtil.setExecutable(extractedPath);
                                }

                                Logger.debug("Extracted native library {}", extractedFile.name);
                            }
                        } catch (ZipException e) {
                            Logger.error("Failed to extract native library {}", destination.toFile());
                            Logger.error(e);
                            throw new DownloadStageException("natives", e);
                        }
                    }
                } else {
                    // Without a list, every archive entry is extracted unless its path already
                    // exists, so a changed file already on disk is not replaced.
                    try (final ZipFile zipFile = new ZipFile(destination.toFile())) {
                        zipFile.stream().forEach((entry) -> {
                            try {
                                final Path extractedPath = nativePath.resolve(entry.getName());
                                // Ignore archive entries that would escape the native directory
                                if (!extractedPath.toAbsolutePath().normalize().startsWith(nativePath.toAbsolutePath().normalize())) {
                                    Logger.error("Skipping native library entry outside of library path {}", entry.getName());
                                    return;
                                }
                                if (Files.exists(extractedPath)) {
                                    return;
                                }

                                if (entry.isDirectory()) {
                                    Files.createDirectories(extractedPath);
                                    return;
                                }

                                Files.createDirectories(extractedPath.getParent());

                                try (InputStream in = zipFile.getInputStream(entry);
                                     OutputStream out = Files.newOutputStream(extractedPath)) {
                                    in.transferTo(out);
                                }

                                if (osName.equals("osx") || osName.equals("linux")) {
                                    FilePermissionUtil.setExecutable(extractedPath);
                                }


                                Logger.debug("Extracted full native library {}", entry.getName());
                            } catch (IOException exception) {
                                Logger.error("Failed to extract full native library {}", entry.getName());
                                Logger.error(exception);
                                // The lambda cannot throw IOException, so the exception is wrapped
                                // and caught below as PropagatedException, which ends the stream
                                // at the first failing entry.
                                Exceptions.propagate(exception);
                            }
                        });
                    } catch (ZipException | PropagatedException e) {
                        Logger.error("Failed to extract native library {}", destination);
                        Logger.error(e);
                        throw new DownloadStageException("natives", e);
                    }
                }

                // The archive itself, not the extracted files, goes on the classpath, and progress
                // advances once for the whole group.
                FabricLoader.addToClasspath(destination);
                WindowRenderer.INSTANCE.progress();
            } else {
                WindowRenderer.INSTANCE.progress();
            }

        }
    }

}
