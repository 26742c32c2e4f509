// Stand-in for Fabric Loader's entrypoint metadata: one entry of fabric.mod.json's "entrypoints".
package net.fabricmc.loader.impl.metadata;

public final class EntrypointMetadata {

    private final String adapter;
    private final String value;

    public EntrypointMetadata(String adapter, String value) {
        this.adapter = adapter;
        this.value = value;
    }

    public String getAdapter() {
        return adapter;
    }

    public String getValue() {
        return value;
    }

}
