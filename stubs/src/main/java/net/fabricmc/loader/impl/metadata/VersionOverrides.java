// Stand-in for Fabric Loader's version overrides; the stand-in applies none.
package net.fabricmc.loader.impl.metadata;

public final class VersionOverrides {
}
