// Stand-in for Fabric Loader's entrypoint storage: entries by key, created through their adapter when asked for.
package net.fabricmc.loader.impl.entrypoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;

public final class EntrypointStorage {

    private record Entry(ModContainerImpl mod, LanguageAdapter adapter, String value) {
    }

    private final Map<String, List<Entry>> entries = new LinkedHashMap<>();

    /**
     * Schema 0's initializers are "main" entrypoints.
     */
    public void addDeprecated(ModContainerImpl mod, String adapter, String value) throws Exception {
        add(mod, "main", new EntrypointMetadata(adapter, value), Map.of("default", LanguageAdapter.DEFAULT));
    }

    public void add(ModContainerImpl mod, String key, EntrypointMetadata metadata, Map<String, LanguageAdapter> adapterMap) throws Exception {
        LanguageAdapter adapter = adapterMap.get(metadata.getAdapter());
        if (adapter == null) {
            throw new Exception("Mod " + mod.getMetadata().getId() + " names an unknown language adapter " + metadata.getAdapter());
        }
        entries.computeIfAbsent(key, k -> new ArrayList<>()).add(new Entry(mod, adapter, metadata.getValue()));
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Entry entry : entries.getOrDefault(key, List.of())) {
            try {
                // Each call creates new objects and the first failure ends the loop, whereas
                // Fabric Loader caches instances and throws an EntrypointException after trying
                // all entries.
                result.add(entry.adapter().create(entry.mod(), entry.value(), type));
            } catch (Exception e) {
                throw new RuntimeException("Could not create entrypoint " + entry.value() + " of mod " + entry.mod().getMetadata().getId(), e);
            }
        }
        return result;
    }

}
