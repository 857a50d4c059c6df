// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Carries binary messages between the platform side and the Dart side, one handler a channel. */
public interface BinaryMessenger {
    /** Sends a message to the Dart side of the channel, without waiting for a reply. */
    void send(@NonNull String channel, @Nullable ByteBuffer message);

    /** Sends a message to the Dart side of the channel; callback gets its reply (null if none). */
    void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback);

    /** Registers the handler of the messages Dart sends on the channel; null removes it. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        /** Runs on the main thread; reply must be called exactly once. */
        void onMessage(@Nullable ByteBuffer message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        void reply(@Nullable ByteBuffer reply);
    }
}
