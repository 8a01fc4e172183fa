// Stand-in for Minecraft's I18n: translations from every assets/*/lang/en_us.json on the class path.
package net.minecraft.client.resources.language;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public final class I18n {
    private static final Map<String, String> LANGUAGE = load();

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String text = LANGUAGE.getOrDefault(key, key);
        return args.length == 0 ? text : String.format(text, args);
    }

    private static Map<String, String> load() {
        ClassLoader loader = I18n.class.getClassLoader();
        Map<String, String> language = new HashMap<>();
        try {
            Set<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(entry -> entry.getName().split("/"))
                            .filter(parts -> parts.length > 1 && parts[0].equals("assets")).forEach(parts -> namespaces.add(parts[1]));
                } else {
                    try (Stream<Path> list = Files.list(Path.of(root.toURI()))) {
                        list.forEach(path -> namespaces.add(path.getFileName().toString()));
                    }
                }
            }
            for (String namespace : namespaces) {
                for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        language.putAll(new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return language;
    }
}
