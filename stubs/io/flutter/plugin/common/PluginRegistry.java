// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.plugin.common;

import android.content.Intent;

import androidx.annotation.Nullable;

public interface PluginRegistry {
    /** Gets the host activity's onActivityResult; true when it consumed the result. */
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }
}
