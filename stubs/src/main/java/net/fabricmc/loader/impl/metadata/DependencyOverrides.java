// Stand-in for Fabric Loader's dependency overrides, read from a config folder; the stand-in applies none.
package net.fabricmc.loader.impl.metadata;

import java.nio.file.Path;

public final class DependencyOverrides {

    public DependencyOverrides(Path configDir) {
    }

}
