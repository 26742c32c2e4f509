package net.selvotro.loader.error;

/**
 * Exception thrown when metadata aren't found by Feather.
 */
public class MissingMetadataException extends Exception {

    public MissingMetadataException(String version) {
        super("Unable to find game metadata for version " + version);
    }

}
