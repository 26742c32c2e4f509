/*
 * Plain data for the loader index: libraries, supported platform names, and loader entries, each
 * with a minimum version, name, SHA-1 and URL. chainLoader may be null.
 */
package net.selvotro.loader.util.json;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class LoaderIndex {

    public List<Library> libraries;
    public @Nullable ChainLoader chainLoader;
    public List<String> supportedPlatforms;
    public List<FabricLoader> fabricLoader;

    public static class ChainLoader {

        public String version;
        public String url;
        public String openUrl;

    }

    public static class FabricLoader {

        public String minimumVersion;
        public String name;
        public String sha1;
        public String url;

    }

}
