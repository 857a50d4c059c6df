// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls. Nothing is drawn; the activity only runs the engine that the app configures.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The host activity of a Flutter screen. onCreate creates the engine, attaches it to this activity
 * and hands it to configureFlutterEngine; onDestroy detaches and destroys it.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    @Nullable
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Where a subclass registers its plugins and channels on the new engine. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** The engine that onCreate made; null before onCreate and after onDestroy. */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
