/*
 * Gives Dart the native plug-in's version over one message channel. setUp binds the channel to an
 * api: each incoming message calls getFlutterVersionInfo, and the result goes back as a
 * one-element list, or as the list built by WebRequestPigeon.wrapError when the api throws. A
 * FlutterVersionInfo is made only through its Builder and reaches the wire through toList and the
 * custom codec, which all replies of this channel use.
 */
package com.dynatrace.android.agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The version-info message between the Dart side and FlutterVersionInfoApiImpl, in the form of
 * WebRequestPigeon. FlutterVersionInfo is sent as the list [flutterVersion] after tag byte 129.
 */
public class FlutterVersionInfoPigeon {

  /** The version of the Flutter plug-in that this native side belongs to. */
  public static final class FlutterVersionInfo {
    /**
     * Set only by Builder.build, which passes the value through ActionPigeon.nonNull together with
     * the field's name.
     */
    private @NonNull String flutterVersion;

    public @NonNull String getFlutterVersion() {
      return flutterVersion;
    }

    /** Constructor is non-public to enforce null safety; use Builder. */
    FlutterVersionInfo() {}

    /**
     * A Builder may be reused; each build makes a new FlutterVersionInfo from the current setter
     * value.
     */
    public static final class Builder {
      private @Nullable String flutterVersion;

      public @NonNull Builder setFlutterVersion(@NonNull String setterArg) {
        this.flutterVersion = setterArg;
        return this;
      }

      /**
       * If setFlutterVersion was never called, the held null goes to ActionPigeon.nonNull with the
       * name "flutterVersion".
       */
      public @NonNull FlutterVersionInfo build() {
        FlutterVersionInfo pigeonReturn = new FlutterVersionInfo();
        pigeonReturn.flutterVersion = ActionPigeon.nonNull(flutterVersion, "flutterVersion");
        return pigeonReturn;
      }
    }

    /**
     * One slot per field; the codec writes this list right after the type's tag byte.
     */
    @NonNull
    ArrayList<Object> toList() {
      ArrayList<Object> toListResult = new ArrayList<Object>(1);
      toListResult.add(flutterVersion);
      return toListResult;
    }
  }

  /**
   * A single shared instance; only writing is overridden, so values read from Dart are decoded by
   * StandardMessageCodec as they are.
   */
  private static class PigeonCodec extends StandardMessageCodec {
    public static final PigeonCodec INSTANCE = new PigeonCodec();

    private PigeonCodec() {}

    @Override
    protected void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      if (value instanceof FlutterVersionInfo) {
        // The tag comes first, then the field list, written by the recursive writeValue call; the
        // list and the String inside it fall through to the standard encoding.
        stream.write(129);
        writeValue(stream, ((FlutterVersionInfo) value).toList());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /** Handler of the version-info message from Flutter. */
  public interface FlutterVersionInfoApi {

    @NonNull
    FlutterVersionInfo getFlutterVersionInfo();

    /** The codec used by FlutterVersionInfoApi. */
    static MessageCodec<Object> getCodec() {
      return PigeonCodec.INSTANCE;
    }

    /**
     * With an empty suffix the channel name gets nothing appended.
     */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable FlutterVersionInfoApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable FlutterVersionInfoApi api) {
      // For example, the suffix "2" appends ".2" to the channel name, while the empty suffix
      // appends nothing, so two plug-in instances can register apart.
      messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.dynatrace_flutter_plugin.FlutterVersionInfoApi.getFlutterVersionInfo"
                  + messageChannelSuffix,
              getCodec());
      // A null api removes any earlier handler from this channel.
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              // The reply is always a list: the result at index 0 on success, or the error list on
              // failure.
              ArrayList<Object> wrapped = new ArrayList<>();
              try {
                wrapped.add(0, api.getFlutterVersionInfo());
              } catch (Throwable exception) {
                // Throwable is caught so that any failure of the api is sent to Dart as an error
                // reply and the reply is still made.
                wrapped = WebRequestPigeon.wrapError(exception);
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
}
