// Stand-in for Fabric Loader's CustomValue.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;

public record CustomValue(JsonElement json) {
    public String getAsString() {
        return json.getAsString();
    }
}
