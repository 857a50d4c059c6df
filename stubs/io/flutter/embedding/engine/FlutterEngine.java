// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls. No Dart VM or renderer is started; the DartExecutor's DartSide plays Dart.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An engine: its messenger (the DartExecutor) and its plugins, which it attaches to itself and to
 * the host activity that FlutterFragmentActivity attaches.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final PluginRegistry pluginRegistry = this::addPlugin;
    @Nullable
    private HostBinding hostBinding;

    public FlutterEngine(@NonNull Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this, dartExecutor);
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    private void addPlugin(@NonNull FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && hostBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(hostBinding);
        }
    }

    /** Attaches the host activity: every ActivityAware plugin, present or added later, gets it. */
    public void attachToActivity(@NonNull Activity activity) {
        detachFromActivity();
        hostBinding = new HostBinding(activity);
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(hostBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (hostBinding == null) {
            return;
        }
        hostBinding = null;
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /** Hands the host activity's result to the plugins' listeners; true if one consumed it. */
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (hostBinding == null) {
            return false;
        }
        boolean consumed = false;
        for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener : new ArrayList<>(hostBinding.activityResultListeners)) {
            consumed = listener.onActivityResult(requestCode, resultCode, data) || consumed;
        }
        return consumed;
    }

    /** Detaches from the activity, then every plugin from the engine. */
    public void destroy() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins.values()) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    private static final class HostBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();

        HostBinding(Activity activity) {
            this.activity = activity;
        }

        @NonNull
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(@NonNull io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }
    }
}
