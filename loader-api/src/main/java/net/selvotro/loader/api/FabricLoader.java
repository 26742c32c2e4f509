/*
 * Static shortcuts over the Fabric loader singleton and the active launcher, giving the game
 * directory, raw game version and runtime mapping namespace, and letting callers append paths to
 * the launcher class path.
 */
package net.selvotro.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

public class FabricLoader {

    public static Path getGameDir() {
        return net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE.getGameDir();
    }

    public static String getGameVersion() {
        return net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE.getGameProvider().getRawGameVersion();
    }

    public static void addToClasspath(Path path) {
        FabricLauncherBase.getLauncher().addToClassPath(path);
    }

    public static String getTargetNamespace() {
        return FabricLauncherBase.getLauncher().getMappingConfiguration().getRuntimeNamespace();
    }

}
