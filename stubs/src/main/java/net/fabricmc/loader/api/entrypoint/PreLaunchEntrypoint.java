// Stand-in for Fabric Loader's "preLaunch" entrypoint type, called by the stand-in start.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {

    void onPreLaunch();

}
