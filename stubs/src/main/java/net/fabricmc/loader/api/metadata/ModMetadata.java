// Stand-in for Fabric Loader's ModMetadata, read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public record ModMetadata(JsonObject json) {
    public String getId() {
        return json.get("id").getAsString();
    }

    public Version getVersion() {
        String raw = json.get("version").getAsString();
        try {
            return SemanticVersion.parse(raw);
        } catch (VersionParsingException notSemantic) {
            // A version such as 1.20 ends up here as a plain version, while Fabric keeps it
            // semantic.
            return () -> raw;
        }
    }

    public CustomValue getCustomValue(String key) {
        JsonElement value = json.has("custom") ? json.getAsJsonObject("custom").get(key) : null;
        return value == null ? null : new CustomValue(value);
    }
}
