// Stand-in for Fabric Loader's discoverer: the builtin mods, then every path its finders hand on
// that holds a fabric.mod.json, each path once.
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

public class ModDiscoverer {

    private final List<ModCandidateFinder> finders = new ArrayList<>();

    /**
     * Both overrides are ignored in this stub; Fabric Loader applies them to each candidate's
     * metadata.
     */
    public ModDiscoverer(VersionOverrides versionOverrides, DependencyOverrides depOverrides) {
    }

    public void addCandidateFinder(ModCandidateFinder finder) {
        finders.add(finder);
    }

    /**
     * envDisabledModsOut is never filled here, and jars nested inside mods are not searched,
     * unlike Fabric Loader.
     */
    public List<ModCandidateImpl> discoverMods(FabricLoaderImpl loader, Map<String, Set<ModCandidateImpl>> envDisabledModsOut) throws ModResolutionException {
        Map<Path, Boolean> paths = new LinkedHashMap<>();
        try {
            for (ModCandidateFinder finder : finders) {
                finder.findCandidates((path, remap) -> paths.putIfAbsent(path.toAbsolutePath().normalize(), remap));
            }
        } catch (IOException e) {
            throw new ModResolutionException("Mod discovery failed", e);
        }

        List<ModCandidateImpl> candidates = new ArrayList<>(loader.getGameProvider().getBuiltinMods());
        for (Map.Entry<Path, Boolean> entry : paths.entrySet()) {
            ModCandidateImpl candidate = ModCandidateImpl.read(entry.getKey(), entry.getValue());
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

}
