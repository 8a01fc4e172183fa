// Stand-in for Fabric Loader's Version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
