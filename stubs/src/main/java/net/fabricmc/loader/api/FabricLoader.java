// Stand-in for Fabric Loader: mods are the class path's fabric.mod.json files; side is -Dfabric.side.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final EnvType environment = "server".equalsIgnoreCase(System.getProperty("fabric.side"))
            ? EnvType.SERVER : EnvType.CLIENT;

    private FabricLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL file : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    ModMetadata metadata = new ModMetadata(JsonParser.parseReader(reader).getAsJsonObject());
                    // A repeated mod id keeps the first file found, where Fabric Loader stops with
                    // an error on duplicate mods.
                    mods.putIfAbsent(metadata.getId(), new ModContainer(metadata));
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (ModContainer mod : mods.values()) {
            JsonObject lists = mod.getMetadata().json().getAsJsonObject("entrypoints");
            if (lists == null || !lists.has(key)) continue;
            for (JsonElement name : lists.getAsJsonArray(key)) {
                try {
                    // Only plain class names are read; Fabric also accepts field or method
                    // references (Class::member) and entries with a language adapter, which fail
                    // here.
                    entrypoints.add(type.cast(Class.forName(name.getAsString(), true, loader)
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, error);
                }
            }
        }
        return entrypoints;
    }
}
