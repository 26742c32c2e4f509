// Stand-in for Fabric Loader's side enum: a plain replacement written from the project's calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
