// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.plugin.common;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/** Turns messages of type T into bytes and back. */
public interface MessageCodec<T> {
    @Nullable
    ByteBuffer encodeMessage(@Nullable T message);

    @Nullable
    T decodeMessage(@Nullable ByteBuffer message);
}
