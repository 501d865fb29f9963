// Stand-in for the Flutter embedding (an engine not served here): only what this project calls.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

/** Process-wide engines by id. */
public class FlutterEngineCache {
    private static final FlutterEngineCache instance = new FlutterEngineCache();
    private final Map<String, FlutterEngine> cachedEngines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return instance;
    }

    public boolean contains(String engineId) {
        return cachedEngines.containsKey(engineId);
    }

    public FlutterEngine get(String engineId) {
        return cachedEngines.get(engineId);
    }

    /**
     * A null engine is stored here, while Flutter removes the id instead.
     */
    public void put(String engineId, FlutterEngine engine) {
        cachedEngines.put(engineId, engine);
    }

    public void clear() {
        cachedEngines.clear();
    }
}
