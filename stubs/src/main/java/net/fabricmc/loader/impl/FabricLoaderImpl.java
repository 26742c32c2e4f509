// Stand-in for Fabric Loader's loader: the game folder and version, the mods with their entrypoints,
// and the access widener. The project reaches addMod, entrypointStorage and adapterMap by reflection.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.accesswidener.AccessWidener;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.discovery.ArgumentModCandidateFinder;
import net.fabricmc.loader.impl.discovery.ClasspathModCandidateFinder;
import net.fabricmc.loader.impl.discovery.DirectoryModCandidateFinder;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.discovery.ModDiscoverer;
import net.fabricmc.loader.impl.discovery.ModResolutionException;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.fabricmc.loader.impl.game.GameProvider;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

public final class FabricLoaderImpl {

    public static final String VERSION = "0.16.0";
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final List<ModContainerImpl> mods = new ArrayList<>();
    private final Map<String, ModContainerImpl> modMap = new HashMap<>();
    private final Map<String, LanguageAdapter> adapterMap = new HashMap<>(Map.of("default", LanguageAdapter.DEFAULT));
    private EntrypointStorage entrypointStorage;
    private AccessWidener accessWidener;
    private GameProvider gameProvider;
    private Path gameDir;

    /**
     * The host's part at the start: the builtin mods, then the mods on the classpath, in the mods
     * folder and in fabric.addMods (the first of an id wins), each registered with its entrypoints
     * and its code put on the Knot class loader.
     */
    public void load(Path gameDir, String gameVersion) throws ModResolutionException {
        this.gameDir = gameDir;
        gameProvider = new GameProvider(gameVersion);
        mods.clear();
        modMap.clear();
        entrypointStorage = new EntrypointStorage();
        // The widener stays empty in this stub, whereas Fabric Loader reads each mod's access
        // widener file into it.
        accessWidener = new AccessWidener();

        String modsFolder = System.getProperty("fabric.modsFolder");
        ModDiscoverer discoverer = new ModDiscoverer(new VersionOverrides(), new DependencyOverrides(gameDir.resolve("config")));
        discoverer.addCandidateFinder(new ClasspathModCandidateFinder());
        discoverer.addCandidateFinder(new DirectoryModCandidateFinder(modsFolder != null ? Path.of(modsFolder) : gameDir.resolve("mods"), false));
        discoverer.addCandidateFinder(new ArgumentModCandidateFinder(false));

        for (ModCandidateImpl candidate : discoverer.discoverMods(this, new HashMap<>())) {
            if (modMap.containsKey(candidate.getId())) {
                continue;
            }
            addMod(candidate);
            ModContainerImpl mod = mods.get(mods.size() - 1);
            candidate.getPaths().forEach(FabricLauncherBase.getLauncher()::addToClassPath);
            try {
                for (String key : mod.getInfo().getEntrypointKeys()) {
                    for (EntrypointMetadata entrypoint : mod.getInfo().getEntrypoints(key)) {
                        entrypointStorage.add(mod, key, entrypoint, adapterMap);
                    }
                }
            } catch (Exception e) {
                throw new ModResolutionException("Failed to set up mod " + candidate, e);
            }
        }
    }

    private void addMod(ModCandidateImpl candidate) {
        ModContainerImpl container = new ModContainerImpl(candidate);
        mods.add(container);
        modMap.put(candidate.getId(), container);
        for (String provides : candidate.getProvides()) {
            modMap.put(provides, container);
        }
    }

    public Path getGameDir() {
        return gameDir;
    }

    public GameProvider getGameProvider() {
        return gameProvider;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public boolean isModLoaded(String id) {
        return modMap.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(modMap.get(id));
    }

    public List<ModContainerImpl> getAllMods() {
        return mods;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return entrypointStorage.getEntrypoints(key, type);
    }

    public AccessWidener getAccessWidener() {
        return accessWidener;
    }

}
