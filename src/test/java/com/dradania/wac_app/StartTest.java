/*
 * Launches MainActivity through StartRunner, then plays Dart by sending two calls on the
 * casio_watch_lib method channel and checks GattClientService's static foreground flag after each.
 * StartRunner.playOs is called after each send so that any service start the app asked for during
 * the call is handed to its service before the flag is checked.
 */
package com.dradania.wac_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.ble.client.GattClientService;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** With MainActivity on screen, Dart stops the watch service's foreground state and starts it again. */
    @Test
    public void foregroundServiceStopsAndStartsAgain() throws Exception {
        DartSide dart = StartRunner.launch().getDartExecutor().getDartSide();
        StartRunner.send(dart, "casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("Library.StopForegroundService", null)));
        // StartRunner.send has already run the main looper until the reply arrived or the wait ran
        // out; playOs then delivers the started service intents that are still queued.
        StartRunner.playOs();
        assertFalse(GattClientService.mIsForeground);
        StartRunner.send(dart, "casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("Library.StartForegroundService", null)));
        StartRunner.playOs();
        assertTrue(GattClientService.mIsForeground);
    }
}
