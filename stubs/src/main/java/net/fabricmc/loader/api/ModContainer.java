// Stand-in for Fabric Loader's mod container: a plain replacement written from the project's calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public interface ModContainer {

    LoaderModMetadata getMetadata();

}
