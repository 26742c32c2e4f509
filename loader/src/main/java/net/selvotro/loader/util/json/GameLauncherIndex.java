/*
 * Gson model of an index: named metadata entries, each with download info (name, URL, SHA-1) and a
 * size read from download_size.
 */
package net.selvotro.loader.util.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameLauncherIndex {
    public List<Metadata> metadata;

    public static class Metadata {
        public String name;
        public Info info;
        @SerializedName("download_size")
        public int downloadSize;
    }

    public static class Info {
        public String name;
        public String url;
        public String sha1;
    }
}
