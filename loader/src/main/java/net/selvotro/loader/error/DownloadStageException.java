package net.selvotro.loader.error;

/**
 * Exception thrown when we weren't able to download a stage.
 */
public class DownloadStageException extends Exception {

    public DownloadStageException(String stage, Throwable cause) {
        super("Unable to download " + stage, Exceptions.unwrap(cause));
    }

}
