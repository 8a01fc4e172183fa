// Stand-in for Minecraft's I18n: reads the en_us lang files on the class path.
package net.minecraft.client.resources.language;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class I18n {
    private static final Map<String, String> ENTRIES = new HashMap<>();
    private static final Set<String> LOADED = new HashSet<>();

    private I18n() {
    }

    public static synchronized String get(String key) {
        // Only the key's first dot-separated part picks the file, so a key such as menu.options
        // reads assets/menu, unlike Minecraft, which loads every namespace; format arguments are
        // also not taken.
        String namespace = key.split("\\.", 2)[0];
        if (LOADED.add(namespace)) {
            try {
                for (URL file : Collections.list(Thread.currentThread().getContextClassLoader()
                        .getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> ENTRIES.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        return ENTRIES.getOrDefault(key, key);
    }
}
