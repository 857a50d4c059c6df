/*
 * Decodes the user-action messages Flutter sends and routes each one to an ActionApi. setUp opens
 * one BasicMessageChannel per API method. When a message arrives, PigeonCodec turns each tagged
 * list into its message object through that class's fromList. The method's lambda then takes its
 * arguments from the list by position and calls the api, and channel sends back the result or the
 * error. toLong widens numbers and nonNull rejects a missing required field. Passing a null api
 * clears every handler.
 */
package com.dynatrace.android.agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Messages of the user-action API between the Dart side and ActionApiImpl, in the form of
 * WebRequestPigeon. Each class is sent as the list of its fields in the order they are declared
 * here, after its own tag byte (129 to 133). Dart integers arrive as Integer or Long and are read
 * as Long.
 */
@SuppressWarnings({"unchecked"})
public class ActionPigeon {

  // Widens any Number to Long, e.g. Integer 7 becomes 7L. Null stays null, and a value that is not
  // a Number throws ClassCastException.
  static @Nullable Long toLong(@Nullable Object value) {
    return value == null ? null : ((Number) value).longValue();
  }

  // Turns a missing required field into an IllegalStateException that names it. For example, a
  // null at index 1 of an Action list gives: Nonnull field "newKey" is null.
  @NonNull
  static <T> T nonNull(@Nullable T value, @NonNull String field) {
    if (value == null) {
      throw new IllegalStateException("Nonnull field \"" + field + "\" is null.");
    }
    return value;
  }

  /** An action to enter; parent is the key of the enclosing action, if any. */
  public static final class Action {
    /**
     * The only field of Action that may be null, for an action without an enclosing one.
     */
    private @Nullable Long parent;
    private @NonNull Long newKey;
    private @NonNull String actionName;
    private @NonNull Long platform;

    public @Nullable Long getParent() {
      return parent;
    }

    public @NonNull Long getNewKey() {
      return newKey;
    }

    public @NonNull String getActionName() {
      return actionName;
    }

    public @NonNull Long getPlatform() {
      return platform;
    }

    /**
     * Reads by position, so the list must hold at least four elements in the order parent, newKey,
     * actionName, platform. A shorter list throws IndexOutOfBoundsException.
     */
    static @NonNull Action fromList(@NonNull ArrayList<Object> list) {
      Action result = new Action();
      result.parent = toLong(list.get(0));
      result.newKey = nonNull(toLong(list.get(1)), "newKey");
      result.actionName = nonNull((String) list.get(2), "actionName");
      result.platform = nonNull(toLong(list.get(3)), "platform");
      return result;
    }
  }

  /** An error reported into an action. */
  public static final class ErrorInAction {
    private @NonNull Long platform;
    private @NonNull String errorName;
    /**
     * Optional; toLong leaves it null when the message carries none.
     */
    private @Nullable Long errorCode;

    public @NonNull Long getPlatform() {
      return platform;
    }

    public @NonNull String getErrorName() {
      return errorName;
    }

    public @Nullable Long getErrorCode() {
      return errorCode;
    }

    static @NonNull ErrorInAction fromList(@NonNull ArrayList<Object> list) {
      ErrorInAction result = new ErrorInAction();
      result.platform = nonNull(toLong(list.get(0)), "platform");
      result.errorName = nonNull((String) list.get(1), "errorName");
      result.errorCode = toLong(list.get(2));
      return result;
    }
  }

  /** A named String value reported into the action with the given key. */
  public static final class StringValueAction {
    private @NonNull Long key;
    private @NonNull String actionName;
    private @NonNull String value;
    private @NonNull Long platform;

    public @NonNull Long getKey() {
      return key;
    }

    public @NonNull String getActionName() {
      return actionName;
    }

    public @NonNull String getValue() {
      return value;
    }

    public @NonNull Long getPlatform() {
      return platform;
    }

    /**
     * Every field is required here, so any null element throws from nonNull.
     */
    static @NonNull StringValueAction fromList(@NonNull ArrayList<Object> list) {
      StringValueAction result = new StringValueAction();
      result.key = nonNull(toLong(list.get(0)), "key");
      result.actionName = nonNull((String) list.get(1), "actionName");
      result.value = nonNull((String) list.get(2), "value");
      result.platform = nonNull(toLong(list.get(3)), "platform");
      return result;
    }
  }

  /** A named integer value reported into the action with the given key. */
  public static final class IntValueAction {
    private @NonNull Long key;
    private @NonNull String actionName;
    private @NonNull Long value;
    private @NonNull Long platform;

    public @NonNull Long getKey() {
      return key;
    }

    public @NonNull String getActionName() {
      return actionName;
    }

    public @NonNull Long getValue() {
      return value;
    }

    public @NonNull Long getPlatform() {
      return platform;
    }

    static @NonNull IntValueAction fromList(@NonNull ArrayList<Object> list) {
      IntValueAction result = new IntValueAction();
      result.key = nonNull(toLong(list.get(0)), "key");
      result.actionName = nonNull((String) list.get(1), "actionName");
      // The value itself is required and widened like the key, so a value of 0 is kept and only a
      // null fails.
      result.value = nonNull(toLong(list.get(2)), "value");
      result.platform = nonNull(toLong(list.get(3)), "platform");
      return result;
    }
  }

  /** A named decimal value reported into the action with the given key. */
  public static final class DoubleValueAction {
    private @NonNull Long key;
    private @NonNull String actionName;
    private @NonNull Double value;
    private @NonNull Long platform;

    public @NonNull Long getKey() {
      return key;
    }

    public @NonNull String getActionName() {
      return actionName;
    }

    public @NonNull Double getValue() {
      return value;
    }

    public @NonNull Long getPlatform() {
      return platform;
    }

    static @NonNull DoubleValueAction fromList(@NonNull ArrayList<Object> list) {
      DoubleValueAction result = new DoubleValueAction();
      result.key = nonNull(toLong(list.get(0)), "key");
      result.actionName = nonNull((String) list.get(1), "actionName");
      // Cast straight to Double, without the widening used for the Long fields.
      result.value = nonNull((Double) list.get(2), "value");
      result.platform = nonNull(toLong(list.get(3)), "platform");
      return result;
    }
  }

  // Overrides reading only, so these classes can arrive from Dart but are never encoded back.
  // Every other type byte falls through to the standard codec.
  private static class PigeonCodec extends StandardMessageCodec {
    public static final PigeonCodec INSTANCE = new PigeonCodec();

    private PigeonCodec() {}

    @Override
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        case (byte) 129:
          // readValue decodes the list that follows the tag byte before fromList maps it to
          // fields.
          return Action.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 130:
          return ErrorInAction.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 131:
          return StringValueAction.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 132:
          return IntValueAction.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 133:
          return DoubleValueAction.fromList((ArrayList<Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }
  }

  /** The body of one message: takes the argument list and gives the value to reply. */
  private interface Handler {
    /**
     * Its return value becomes the one element of a success reply. The void methods return null,
     * giving [null].
     */
    Object handle(@NonNull ArrayList<Object> args);
  }

  /** Handler of the user-action messages from Flutter; see ActionApiImpl. */
  public interface ActionApi {

    void reportEventInAction(@NonNull Long key, @NonNull String name, @NonNull Long platform);

    void enterAction(@NonNull Action action);

    void reportErrorInAction(@NonNull Long key, @NonNull ErrorInAction errorAction);

    void leaveAction(@NonNull Long key);

    void reportStringValue(@NonNull StringValueAction action);

    void reportIntValue(@NonNull IntValueAction action);

    void reportDoubleValue(@NonNull DoubleValueAction action);

    void cancelAction(@NonNull Long key);

    void flushEvents(@NonNull Long platform);

    @NonNull
    String getRequestTag(@Nullable String url, @NonNull Long key);

    @NonNull
    String getRequestTagForInterseptor(@Nullable String url);

    /** The codec used by ActionApi. */
    static MessageCodec<Object> getCodec() {
      // One shared codec instance serves every channel of this API.
      return PigeonCodec.INSTANCE;
    }

    /** Sets up `api` to handle the messages of `binaryMessenger`; `null` removes the handlers. */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable ActionApi api) {
      // An empty suffix leaves the channel names unsuffixed.
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable ActionApi api) {
      // A suffix such as "b" becomes ".b" and is appended after the method name, so channels set
      // up with different suffixes get distinct names.
      messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
      // Arguments are taken by position: key, event name, platform. With a null api the handler is
      // null, and the channel's handler is removed instead.
      channel(binaryMessenger, "reportEventInAction", messageChannelSuffix, api == null ? null : args -> {
        api.reportEventInAction(toLong(args.get(0)), (String) args.get(1), toLong(args.get(2)));
        return null;
      });
      channel(binaryMessenger, "enterAction", messageChannelSuffix, api == null ? null : args -> {
        // PigeonCodec has already decoded the argument into an Action through tag 129, so a plain
        // cast is enough.
        api.enterAction((Action) args.get(0));
        return null;
      });
      channel(binaryMessenger, "reportErrorInAction", messageChannelSuffix, api == null ? null : args -> {
        // Mixes both forms: the key is widened from the raw number, and the error arrives as a
        // decoded ErrorInAction.
        api.reportErrorInAction(toLong(args.get(0)), (ErrorInAction) args.get(1));
        return null;
      });
      channel(binaryMessenger, "leaveAction", messageChannelSuffix, api == null ? null : args -> {
        api.leaveAction(toLong(args.get(0)));
        return null;
      });
      channel(binaryMessenger, "reportStringValue", messageChannelSuffix, api == null ? null : args -> {
        api.reportStringValue((StringValueAction) args.get(0));
        return null;
      });
      channel(binaryMessenger, "reportIntValue", messageChannelSuffix, api == null ? null : args -> {
        api.reportIntValue((IntValueAction) args.get(0));
        return null;
      });
      channel(binaryMessenger, "reportDoubleValue", messageChannelSuffix, api == null ? null : args -> {
        api.reportDoubleValue((DoubleValueAction) args.get(0));
        return null;
      });
      channel(binaryMessenger, "cancelAction", messageChannelSuffix, api == null ? null : args -> {
        api.cancelAction(toLong(args.get(0)));
        return null;
      });
      channel(binaryMessenger, "flushEvents", messageChannelSuffix, api == null ? null : args -> {
        api.flushEvents(toLong(args.get(0)));
        return null;
      });
      // Unlike the methods above, these return a String, which becomes the reply value.
      channel(binaryMessenger, "getRequestTag", messageChannelSuffix, api == null ? null :
          args -> api.getRequestTag((String) args.get(0), toLong(args.get(1))));
      channel(binaryMessenger, "getRequestTagForInterseptor", messageChannelSuffix, api == null ? null :
          args -> api.getRequestTagForInterseptor((String) args.get(0)));
    }

    /**
     * Opens the channel of one method. The reply is [value] on success and
     * WebRequestPigeon.wrapError's [code, message, details] when the handler throws.
     */
    private static void channel(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String method,
        @NonNull String messageChannelSuffix,
        @Nullable Handler handler) {
      // The full name is the fixed prefix, the method and the suffix, e.g. ending in
      // ActionApi.leaveAction for an empty suffix.
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(
              binaryMessenger,
              "dev.flutter.pigeon.dynatrace_flutter_plugin.ActionApi." + method + messageChannelSuffix,
              getCodec());
      if (handler == null) {
        // Removes any handler registered before under this name.
        channel.setMessageHandler(null);
        return;
      }
      channel.setMessageHandler(
          (message, reply) -> {
            ArrayList<Object> wrapped = new ArrayList<>();
            try {
              // Adding at index 0 on an empty list puts the handler's result as the sole element.
              wrapped.add(0, handler.handle((ArrayList<Object>) message));
            } catch (Throwable exception) {
              wrapped = WebRequestPigeon.wrapError(exception);
            }
            // Exactly one reply is sent per message, on both the success and the error path.
            reply.reply(wrapped);
          });
    }
  }
}
