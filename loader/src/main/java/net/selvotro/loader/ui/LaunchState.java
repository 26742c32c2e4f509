/*
 * Launch stages, each tied to the fixed status text that getStatusMessage returns.
 */
package net.selvotro.loader.ui;

public enum LaunchState {

    CHECKING("Checking for updates..."),
    DOWNLOADING_ASSETS("Downloading assets..."),
    DOWNLOADING_LIBRARIES("Downloading libraries...");

    private final String statusMessage;

    LaunchState(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

}
