// Stand-in for Fabric Loader's language adapter: creates an entrypoint object from its class name.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

public interface LanguageAdapter {

    LanguageAdapter DEFAULT = new LanguageAdapter() {
    };

    default <T> T create(ModContainer mod, String value, Class<T> type) throws Exception {
        Class<?> clazz = Class.forName(value, true, FabricLauncherBase.getLauncher().getTargetClassLoader());
        return type.cast(clazz.getDeclaredConstructor().newInstance());
    }

}
