// Stand-in for the Flutter embedding (io.flutter), which no registry serves. No Dart program runs
// here: this class plays the Dart end of the engine's messenger for the start runner and tests.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Dart end of a DartExecutor: sends messages to the platform channels as Dart would, and
 * records every message that the platform sends to Dart (events, calls), in order.
 */
public final class DartSide {
    /** A message that the platform sent to Dart; data is null for an empty message. */
    public static final class Message {
        public final String channel;
        public final ByteBuffer data;

        Message(String channel, ByteBuffer data) {
            this.channel = channel;
            this.data = data;
        }
    }

    /**
     * The codec of the Dart code that pigeon generates: every int as 64-bit, and a class instance as
     * its tag byte (above 127) and then its field list. Here a class instance is a map whose one
     * key is "#" and the tag, e.g. {"#129": [fields]}.
     */
    private static final StandardMessageCodec PIGEON = new StandardMessageCodec() {
        @Override
        protected void writeValue(@NonNull ByteArrayOutputStream stream, @Nullable Object value) {
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                super.writeValue(stream, ((Number) value).longValue());
            } else if (value instanceof Map && ((Map<?, ?>) value).size() == 1
                    && String.valueOf(((Map<?, ?>) value).keySet().iterator().next()).startsWith("#")) {
                Map.Entry<?, ?> instance = ((Map<?, ?>) value).entrySet().iterator().next();
                stream.write(Integer.parseInt(((String) instance.getKey()).substring(1)));
                writeValue(stream, instance.getValue());
            } else {
                super.writeValue(stream, value);
            }
        }

        @Override
        protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
            return (type & 0xff) > 127 ? Collections.singletonMap("#" + (type & 0xff), readValue(buffer)) : super.readValueOfType(type, buffer);
        }
    };

    private final DartExecutor executor;
    private final List<Message> received = new ArrayList<>();

    DartSide(DartExecutor executor) {
        this.executor = executor;
    }

    /**
     * Sends a message to the platform handler of channel. It runs when the main looper does; its
     * reply, empty (null) without a handler, goes to callback.
     */
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @NonNull BinaryMessenger.BinaryReply callback) {
        executor.dispatchFromDart(channel, copy(message), callback);
    }

    /**
     * A message as Dart encodes it for channel: with the pigeon codec on "dev.flutter.pigeon."
     * channels, else with the standard codec.
     */
    @Nullable
    public ByteBuffer encodeMessage(@NonNull String channel, @Nullable Object message) {
        return codec(channel).encodeMessage(message);
    }

    /** A message from the platform as Dart decodes it for channel (the pigeon codec on "dev.flutter.pigeon." channels). */
    @Nullable
    public Object decodeMessage(@NonNull String channel, @Nullable ByteBuffer message) {
        return codec(channel).decodeMessage(message);
    }

    private static StandardMessageCodec codec(String channel) {
        return channel.startsWith("dev.flutter.pigeon.") ? PIGEON : StandardMessageCodec.INSTANCE;
    }

    /** The messages that the platform sent to Dart since the last call, oldest first. */
    @NonNull
    public synchronized List<Message> takeMessages() {
        List<Message> messages = new ArrayList<>(received);
        received.clear();
        return messages;
    }

    synchronized void receive(String channel, @Nullable ByteBuffer message) {
        received.add(new Message(channel, copy(message)));
    }

    /** The bytes from position to limit, in a new buffer at position 0; null stays null. */
    static ByteBuffer copy(@Nullable ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer source = buffer.duplicate();
        ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining());
        copy.put(source);
        copy.flip();
        return copy;
    }
}
