// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/** A call that Dart makes on a MethodChannel: a method name and its arguments. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(@NonNull String method, @Nullable Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value of key in a Map argument; null without arguments. Other arguments throw ClassCastException. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T argument(@NonNull String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(@NonNull String key) {
        if (arguments == null) {
            return false;
        }
        return ((Map<?, ?>) arguments).containsKey(key);
    }
}
