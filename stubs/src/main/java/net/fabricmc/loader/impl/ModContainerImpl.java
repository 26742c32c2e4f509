// Stand-in for Fabric Loader's mod container: a registered mod, its metadata and its code.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public class ModContainerImpl implements ModContainer {

    private final ModCandidateImpl candidate;

    public ModContainerImpl(ModCandidateImpl candidate) {
        this.candidate = candidate;
    }

    public LoaderModMetadata getInfo() {
        return candidate.getMetadata();
    }

    @Override
    public LoaderModMetadata getMetadata() {
        return candidate.getMetadata();
    }

    public List<Path> getCodeSourcePaths() {
        return candidate.getPaths();
    }

    /**
     * This stub returns the paths as text, whereas Fabric Loader returns a ModOrigin object.
     */
    public String getOrigin() {
        return candidate.getPaths().toString();
    }

}
