// Stand-in for Fabric Loader's launcher access: the running launcher's class path and mappings.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public abstract class FabricLauncherBase {

    private static FabricLauncherBase launcher;
    private final MappingConfiguration mappingConfiguration = new MappingConfiguration();

    protected FabricLauncherBase() {
        launcher = this;
    }

    public static FabricLauncherBase getLauncher() {
        return launcher;
    }

    public abstract void addToClassPath(Path path);

    public abstract ClassLoader getTargetClassLoader();

    public MappingConfiguration getMappingConfiguration() {
        return mappingConfiguration;
    }

    public static final class MappingConfiguration {

        /**
         * The game runs in intermediary names, a development environment in named ones.
         */
        public String getRuntimeNamespace() {
            return FabricLoaderImpl.INSTANCE.isDevelopmentEnvironment() ? "named" : "intermediary";
        }

    }

}
