/*
 * Shared instance values: one Gson, the working directory and its feather subfolder, and two flags
 * read from system properties.
 */
package net.selvotro.loader.util;

import com.google.gson.Gson;

import java.nio.file.Path;

public class Util {

    public final Gson GSON = new Gson();

    public final Path DIR = Path.of(System.getProperty("user.dir"));
    public final Path FEATHER_ROOT = DIR.resolve("feather");

    public final boolean LOCAL_ONLY = Boolean.getBoolean("feather.loader.local-only");
    public final boolean CLIENT_LOCAL_ONLY = Boolean.getBoolean("feather.loader.client.local");

}
