// Stand-in for Fabric Loader's mod metadata: what the project reads of a jar's fabric.mod.json.
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;

public final class LoaderModMetadata {

    private final JsonObject json;
    private final String type;

    public LoaderModMetadata(JsonObject json, String type) {
        this.json = json;
        this.type = type;
    }

    public static LoaderModMetadata builtin(String id, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", version);
        return new LoaderModMetadata(json, "builtin");
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public String getName() {
        return json.has("name") ? json.get("name").getAsString() : getId();
    }

    public String getType() {
        return type;
    }

    public Version getVersion() {
        return new Version(json.get("version").getAsString());
    }

    public Collection<String> getProvides() {
        return strings(json.getAsJsonArray("provides"));
    }

    public Collection<String> getEntrypointKeys() {
        return json.has("entrypoints") ? json.getAsJsonObject("entrypoints").keySet() : List.of();
    }

    /**
     * A key or file without "entrypoints" throws a NullPointerException in this stub, unlike
     * Fabric Loader, which gives an empty list for such a key.
     */
    public List<EntrypointMetadata> getEntrypoints(String key) {
        List<EntrypointMetadata> entrypoints = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            if (entry.isJsonObject()) {
                JsonObject object = entry.getAsJsonObject();
                String adapter = object.has("adapter") ? object.get("adapter").getAsString() : "default";
                entrypoints.add(new EntrypointMetadata(adapter, object.get("value").getAsString()));
            } else {
                entrypoints.add(new EntrypointMetadata("default", entry.getAsString()));
            }
        }
        return entrypoints;
    }

    /**
     * Schema 0's "initializers"; they are created through the "default" adapter.
     */
    public Collection<String> getOldInitializers() {
        return strings(json.getAsJsonArray("initializers"));
    }

    /**
     * Always "default" here whatever the JSON holds, unlike Fabric Loader, which reads a schema 0
     * file's "languageAdapter".
     */
    public String getOldStyleLanguageAdapter() {
        return "default";
    }

    /**
     * A plain entry applies to both sides; an object entry names its side in "environment".
     */
    public Collection<String> getMixinConfigs(EnvType type) {
        List<String> configs = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement entry : json.getAsJsonArray("mixins")) {
                if (!entry.isJsonObject()) {
                    configs.add(entry.getAsString());
                    continue;
                }
                JsonObject object = entry.getAsJsonObject();
                String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                if (environment.equals("*") || environment.equalsIgnoreCase(type.name())) {
                    configs.add(object.get("config").getAsString());
                }
            }
        }
        return configs;
    }

    public String getAccessWidener() {
        return json.has("accessWidener") ? json.get("accessWidener").getAsString() : null;
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        if (array != null) {
            array.forEach(element -> strings.add(element.getAsString()));
        }
        return strings;
    }

}
