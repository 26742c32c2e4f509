/*
 * Gson-mapped download URL together with its SHA-1 hash.
 */
package net.selvotro.loader.util.json;

public class FabricAPIVersion {

    public String sha1;
    public String url;

}
