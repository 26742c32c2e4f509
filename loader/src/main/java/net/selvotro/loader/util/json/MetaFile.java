/*
 * Name and hash of one file, as listed in a native library's extracted_files.
 */
package net.selvotro.loader.util.json;

public class MetaFile {
    public String name;
    public String hash;
}
