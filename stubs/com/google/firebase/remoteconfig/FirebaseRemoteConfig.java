// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): its server
// can't be had here and the real client can't be pointed at this machine. fetchAndActivate reads the
// template, a flat JSON object of key to value, from the file named by the system property
// remoteconfig.file (default stubs/remote-config.json); a missing key gives Firebase's defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private JsonObject values = new JsonObject();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty("remoteconfig.file", "stubs/remote-config.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            values = new Gson().fromJson(reader, JsonObject.class);
            return Tasks.forResult(true);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        JsonElement value = values.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        String value = getString(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
