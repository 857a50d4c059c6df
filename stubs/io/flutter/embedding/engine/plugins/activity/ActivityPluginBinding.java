// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.PluginRegistry;

/** What an ActivityAware plugin gets from the host activity. */
public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();

    /** The listener gets the host activity's onActivityResult calls. */
    void addActivityResultListener(@NonNull PluginRegistry.ActivityResultListener listener);
}
