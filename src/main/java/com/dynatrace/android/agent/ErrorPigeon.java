package com.dynatrace.android.agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The ErrorApi of the Dynatrace plug-in, in the form of WebRequestPigeon. The present code only sets
 * it up; no message of this API is named anywhere in it, so setUp opens no channel.
 */
public class ErrorPigeon {

  /** Handler of the ErrorApi messages from Flutter. */
  public interface ErrorApi {

    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ErrorApi api) {}
  }
}
