// Stand-in for Fabric Loader's mod version: a plain replacement written from the project's calls.
package net.fabricmc.loader.api;

public final class Version {

    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }

}
