// Stand-in for the Flutter embedding (io.flutter), which no registry serves: only the members this
// project calls.
package io.flutter.plugin.common;

/** An error envelope, thrown by MethodCodec.decodeEnvelope. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
