/*
 * A library to download, with its expected SHA-1; classpath starts true.
 */
package net.selvotro.loader.util.json;

public class Library {

    public String name;
    public String sha1;
    public String url;
    public boolean classpath = true;

}
