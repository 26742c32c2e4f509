/*
 * Gson model of a version description: libraries with optional OS rules, native libraries in
 * string-keyed maps, and the asset index reference; SerializedName maps the snake_case JSON keys.
 */
package net.selvotro.loader.util.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GameLauncherVersionIndex {
    public List<Library> libraries;
    @SerializedName("native_libraries")
    public List<NativeLibraries> nativeLibraries;
    @SerializedName("assets_index")
    public AssetIndex assetIndex;

    public static class AssetIndex {
        public String name;
        public String url;
        public String sha1;
    }

    public static class Library {
        public String name;
        public String url;
        /**
         * When a key is absent, these initializers supply the defaults, feather false and
         * classpath true, because Gson keeps them for classes with a no-argument constructor.
         */
        public boolean feather = false;
        public String sha1;
        /**
         * Null when the JSON has no rules, so callers must check before reading it.
         */
        @Nullable
        public List<Rule> rules;
        public boolean classpath = true;
    }

    public static class Rule {
        public String action;
        public OS os;
    }

    public static class OS {
        public String name;
    }

    public static class NativeLibraries {
        public Map<String, NativeLibrary> natives;
    }

    public static class NativeLibrary {
        public boolean feather = false;
        public String name;
        public String url;
        public String sha1;
        @SerializedName("extracted_files")
        public List<MetaFile> extractedFiles;
    }
}
