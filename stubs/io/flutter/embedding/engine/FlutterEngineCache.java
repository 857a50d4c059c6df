// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/** Engines kept by id, process-wide. */
public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();

    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    @NonNull
    public static FlutterEngineCache getInstance() {
        return instance;
    }

    /** Keeps the engine under the id; a null engine removes the id. */
    public void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine != null) {
            cachedEngines.put(engineId, engine);
        } else {
            cachedEngines.remove(engineId);
        }
    }

    public void remove(@NonNull String engineId) {
        put(engineId, null);
    }
}
