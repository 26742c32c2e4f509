// Stand-in for Fabric Loader's "client" entrypoint type, called by the stand-in start.
package net.fabricmc.api;

public interface ClientModInitializer {

    void onInitializeClient();

}
