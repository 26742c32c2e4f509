// Stand-in for Fabric Loader's mod resolution error.
package net.fabricmc.loader.impl.discovery;

public class ModResolutionException extends Exception {

    public ModResolutionException(String message, Throwable cause) {
        super(message, cause);
    }

}
