package com.dradania.wac_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The manifest's Application is not in the build until the watch library compiles.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartTest {
    /** A plugin that the registrant adds answers Dart's calls through the engine's messenger. */
    @Test
    public void registeredPluginAnswersDartCalls() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        DartSide dart = engine.getDartExecutor().getDartSide();

        ByteBuffer[] reply = StartRunner.send(dart, "amap", StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall("convert", Collections.singletonMap("points", Arrays.asList(39.9, 116.4, 1.0)))));
        List<?> converted = (List<?>) StandardMethodCodec.INSTANCE.decodeEnvelope(reply[0]);
        assertEquals(2, converted.size());

        reply = StartRunner.send(dart, "amap", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("other", null)));
        assertNull(reply[0]);
    }
}
