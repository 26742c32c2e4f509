// Stand-in for Fabric Loader's "main" entrypoint type, called by the stand-in start.
package net.fabricmc.api;

public interface ModInitializer {

    void onInitialize();

}
