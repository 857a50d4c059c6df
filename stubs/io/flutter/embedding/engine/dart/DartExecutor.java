// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls. There is no Dart VM: DartSide plays the Dart end of the messenger.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The engine's messenger. Platform handlers are kept one a channel; messages from Dart reach them
 * on the main looper, and each gets exactly one reply (none registered: an empty reply). Messages
 * that the platform sends go to the DartSide.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DartSide dartSide = new DartSide(this);

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart end of this messenger, for the start runner and tests. */
    @NonNull
    public DartSide getDartSide() {
        return dartSide;
    }

    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(@NonNull String channel, @Nullable ByteBuffer message, @Nullable BinaryReply callback) {
        dartSide.receive(channel, message);
        if (callback != null) {
            // Dart registers no handlers here, so a reply is always empty.
            mainHandler.post(() -> callback.reply(null));
        }
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        synchronized (handlers) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /** Hands a message from Dart to the channel's handler on the main looper. */
    void dispatchFromDart(String channel, @Nullable ByteBuffer message, BinaryReply callback) {
        mainHandler.post(() -> {
            BinaryMessageHandler handler;
            synchronized (handlers) {
                handler = handlers.get(channel);
            }
            OnceReply reply = new OnceReply(callback);
            if (handler == null) {
                reply.reply(null);
                return;
            }
            try {
                handler.onMessage(message, reply);
            } catch (Exception e) {
                Log.e(TAG, "Uncaught exception in binary message listener", e);
                if (!reply.done.get()) {
                    reply.reply(null);
                }
            }
        });
    }

    /** A reply that may be submitted once; a second submission throws, as in Flutter. */
    private static final class OnceReply implements BinaryReply {
        private final BinaryReply callback;
        private final AtomicBoolean done = new AtomicBoolean(false);

        OnceReply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(@Nullable ByteBuffer reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            callback.reply(DartSide.copy(reply));
        }
    }
}
