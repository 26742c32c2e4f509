// Stand-in for Fabric Loader's game provider: the game's version and the builtin mods.
package net.fabricmc.loader.impl.game;

import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;

public final class GameProvider {

    private final String rawGameVersion;

    public GameProvider(String rawGameVersion) {
        this.rawGameVersion = rawGameVersion;
    }

    public String getRawGameVersion() {
        return rawGameVersion;
    }

    /**
     * java (the running Java's major version), minecraft (the game version) and fabricloader.
     */
    public List<ModCandidateImpl> getBuiltinMods() {
        return List.of(
                ModCandidateImpl.createBuiltin("java", System.getProperty("java.specification.version")),
                ModCandidateImpl.createBuiltin("minecraft", rawGameVersion),
                ModCandidateImpl.createBuiltin("fabricloader", FabricLoaderImpl.VERSION)
        );
    }

}
