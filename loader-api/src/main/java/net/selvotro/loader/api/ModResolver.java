/*
 * Finds mods for the running game and registers with the Fabric loader only those whose jar file
 * name marks them as feather jars. discoverMods collects candidates from four finders and may
 * remap them. resolveFeather filters those candidates, feeds the kept ones to a RuntimeModLoader
 * and runs its injection steps, then loads access wideners. Discovery, extraction and registration
 * failures are rethrown as RuntimeException.
 */
package net.selvotro.loader.api;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.discovery.ArgumentModCandidateFinder;
import net.fabricmc.loader.impl.discovery.ClasspathModCandidateFinder;
import net.fabricmc.loader.impl.discovery.DirectoryModCandidateFinder;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.discovery.ModDiscoverer;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.discovery.RuntimeModRemapper;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

public class ModResolver {

    public static boolean isModLoaded(String modId) {
        return FabricLoaderImpl.INSTANCE.isModLoaded(modId);
    }

    public static String getModVersion(String modId) {
        // The container lookup yields an Optional and get() is called without a check, so an id
        // that is not loaded throws NoSuchElementException; check isModLoaded first.
        return FabricLoaderImpl.INSTANCE.getModContainer(modId).get().getMetadata().getVersion().getFriendlyString();
    }

    /**
     * dir is both the root of the feather mod folder searched by discoverMods and the parent of
     * processedMods, where candidates without a path are extracted.
     */
    public static void resolveFeather(Path dir) throws NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        RuntimeModLoader modLoader = new RuntimeModLoader();

        final String gameVersion = FabricLoaderImpl.INSTANCE.getGameProvider().getRawGameVersion();
        // True in a development environment; it selects the jar name matched below and enables
        // remapping in discoverMods.
        final boolean remap = FabricLoaderImpl.INSTANCE.isDevelopmentEnvironment();

        List<ModCandidateImpl> candidates;
        try {
            candidates = discoverMods(dir);
        } catch (ModResolutionException e) {
            throw new RuntimeException(e);
        }

        for (ModCandidateImpl mod : candidates) {
            // skip builtin mods
            if (mod.isBuiltin()) {
                continue;
            }

            // extract mod if not extracted
            if (!mod.hasPath()) {
                try {
                    // Candidates without a path are copied into dir/processedMods first, because
                    // the feather check below reads file names from getPaths().
                    mod.setPaths(Collections.singletonList(mod.copyToDir(dir.resolve("processedMods"), false)));
                } catch (IOException e) {
                    throw new RuntimeException("Error extracting mod " + mod, e);
                }
            }

            // skip mods whose jar is not a feather jar
            String featherId = remap ? "feather" : "feather-fabric-" + gameVersion;
            boolean isFeather = mod.getPaths().stream().anyMatch(path -> path.getFileName().toString().contains(featherId));

            if (!isFeather) {
                Logger.LOGGER.info("Skipping mod {}", mod.getId());
                continue;
            }

            Logger.LOGGER.info("Found {} mod ready to be injected. Remapped: {}", mod.getId(), mod.getRequiresRemap());

            try {
                // Only queues the candidate and builds its container; nothing reaches the Fabric
                // loader until injectMods.
                modLoader.addMod(mod);
            } catch (ModResolutionException e) {
                throw new RuntimeException(e);
            }
        }

        // The order matters: injectMods registers the mods and their entrypoints with the loader,
        // finishModLoading then puts their code on the class path and queues mixin configs, and
        // access wideners are loaded last from the collected containers.
        modLoader.injectMods();

        modLoader.finishModLoading();

        net.selvotro.loader.api.FabricLoaderImpl.loadAccessWideners(modLoader.mods);
    }

    public static List<ModCandidateImpl> discoverMods(Path dir) throws ModResolutionException {
        // Searches dir/feather-loader/mod/<raw game version>, alongside the classpath, the mods
        // folder and mods given as launch arguments.
        Path featherMods = dir.resolve("feather-loader/mod").resolve(FabricLoaderImpl.INSTANCE.getGameProvider().getRawGameVersion());
        Logger.LOGGER.info("Searching in directory: {}", featherMods);
        final boolean remap = FabricLoaderImpl.INSTANCE.isDevelopmentEnvironment();
        ModDiscoverer discoverer = new ModDiscoverer(new VersionOverrides(), new DependencyOverrides(dir));
        discoverer.addCandidateFinder(new ClasspathModCandidateFinder());
        discoverer.addCandidateFinder(new DirectoryModCandidateFinder(featherMods, remap));
        discoverer.addCandidateFinder(new DirectoryModCandidateFinder(getModsDirectory0(), remap));
        discoverer.addCandidateFinder(new ArgumentModCandidateFinder(remap));

        Map<String, Set<ModCandidateImpl>> envDisabledMods = new HashMap<>();
        List<ModCandidateImpl> candidates = discoverer.discoverMods(FabricLoaderImpl.INSTANCE, envDisabledMods);

        // Remapped output goes to the game directory's .fabric/processedMods, not the
        // dir/processedMods used for extraction in resolveFeather.
        Path cacheDir = FabricLoaderImpl.INSTANCE.getGameDir().resolve(".fabric");
        Path outputdir = cacheDir.resolve("processedMods");
        // Remapping needs both a development environment and the fabric.remapClasspathFile system
        // property; otherwise candidates are returned as discovered.
        if (remap) {
            if (System.getProperty("fabric.remapClasspathFile") == null) {
                Logger.LOGGER.warn("Runtime mod remapping disabled due to no fabric.remapClasspathFile being specified. You may need to update loom.");
            } else {
                Logger.LOGGER.info("Remapping mods");
                RuntimeModRemapper.remap(candidates, cacheDir.resolve("tmp"), outputdir);
            }
        }

        return candidates;
    }


    /**
     * The fabric.modsFolder system property overrides the default of the game directory's mods
     * folder.
     */
    protected static Path getModsDirectory0() {
        String directory = System.getProperty("fabric.modsFolder");
        return directory != null ? Paths.get(directory)
                : FabricLoaderImpl.INSTANCE.getGameDir().resolve("mods");
    }

}
