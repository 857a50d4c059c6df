package com.dynatrace.android.agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The ViewApi of the Dynatrace plug-in, in the form of WebRequestPigeon. The present code only sets
 * it up; no message of this API is named anywhere in it, so setUp opens no channel.
 */
public class ViewPigeon {

  /** Handler of the ViewApi messages from Flutter. */
  public interface ViewApi {

    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ViewApi api) {}
  }
}
