// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

/** The engine's plugins. */
public interface PluginRegistry {
    /**
     * Attaches the plugin to the engine, and to the activity if one is attached and the plugin is
     * ActivityAware. A second plugin of the same class is skipped.
     */
    void add(@NonNull FlutterPlugin plugin);
}
