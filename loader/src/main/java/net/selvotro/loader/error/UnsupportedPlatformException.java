package net.selvotro.loader.error;

/**
 * Exception thrown when the loader index doesn't list this platform.
 */
public class UnsupportedPlatformException extends Exception {

    private final String platform;

    public UnsupportedPlatformException(String platform) {
        super("Unsupported platform " + platform);
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

}
