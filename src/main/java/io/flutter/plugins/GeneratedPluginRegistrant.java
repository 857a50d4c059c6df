/*
 * Registers six plugins on a FlutterEngine, one after another in a fixed order, each in a try
 * block of its own. Each failure is written to the log under one tag with the plugin's package
 * name and class, and registration goes on with the next.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins on the engine (MainActivity.configureFlutterEngine). A plugin
 * whose registration throws is logged and skipped, so the others still register.
 */
@Keep
public final class GeneratedPluginRegistrant {
  /**
   * The log tag of every registration error below.
   */
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * Adding a plugin to the engine's registry attaches it to that engine, so each plugin's setup
   * runs in the order listed here.
   */
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    // Only Exception is caught, so an Error thrown by a constructor or by add is not caught and
    // stops the registrations after it.
    try {
      flutterEngine.getPlugins().add(new com.dradania.amap.AmapPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin amap, com.dradania.amap.AmapPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dradania.casio_aep_mobile.CasioAepMobilePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin casio_aep_mobile, com.dradania.casio_aep_mobile.CasioAepMobilePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dynatrace.android.agent.DynatraceFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin dynatrace_flutter_plugin, com.dynatrace.android.agent.DynatraceFlutterPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.healthfit.HealthfitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin health_fit, com.example.healthfit.HealthfitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.wac_health_connect.WacHealthConnectPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin wac_health_connect, com.example.wac_health_connect.WacHealthConnectPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.dradania.casio_watch_lib.CasioWatchLibPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin casio_watch_lib, com.dradania.casio_watch_lib.CasioWatchLibPlugin", e);
    }
  }
}
