// Stand-in for Fabric Loader: reads every fabric.mod.json on the class path, creates each class named under
// entrypoints.main and calls its onInitialize(). It checks no dependencies and does no remapping.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import net.fabricmc.api.ModInitializer;

public final class EntrypointLoader {

    private EntrypointLoader() {
    }

    public static void loadMods() throws Exception {
        ClassLoader loader = EntrypointLoader.class.getClassLoader();
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            System.out.println("Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) continue;
            // Each entry is read as a plain class name. Fabric also accepts object entries with
            // adapter and value, which getAsString refuses here.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }
}
