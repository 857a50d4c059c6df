package com.dradania.wac_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.internal.datatypes.HeartRateRecordInternal;
import android.os.Build;

import androidx.activity.ComponentActivity;

import com.dradania.casio_aep_mobile.CasioAepMobilePlugin;
import com.google.android.apps.healthdata.HealthConnectServiceStandIn;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.FlutterException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The plugins' channels (jobs P1-P5), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {
    /**
     * Kept as a field, beyond its DartSide, so the activity-move test can detach and reattach it.
     */
    private FlutterEngine engine;
    private DartSide dart;

    @Before
    public void setUp() {
        engine = StartRunner.launch();
        dart = engine.getDartExecutor().getDartSide();
    }

    /**
     * Every method-channel test goes through the shared helper, so a missing reply or an error
     * envelope surfaces the same way here.
     */
    private Object call(String channel, String method, Object arguments) throws Exception {
        return AppChannelsTest.call(dart, channel, method, arguments);
    }

    @Test
    public void amapConvertsGpsPointsToTheChineseDatum() throws Exception {
        // Three numbers go in and two come back, so only the first latitude/longitude pair is
        // converted and the odd trailing value is dropped.
        List<?> points = (List<?>) call("amap", "convert", Map.of("points", Arrays.asList(39.9042, 116.4074, 31.2304)));
        assertEquals(2, points.size());
        double lat = (Double) points.get(0);
        double lon = (Double) points.get(1);
        // The latitude must move by more than 1e-6, so a pass-through fails, while both values
        // stay within 0.01 degrees of the input.
        assertNotEquals(39.9042, lat, 1e-6);
        assertEquals(39.9042, lat, 0.01);
        assertEquals(116.4074, lon, 0.01);
    }

    @Test
    public void healthFitGivesItsFixedAnswers() throws Exception {
        assertEquals("Android " + Build.VERSION.RELEASE, call("health_fit", "getPlatformVersion", null));
        assertEquals(false, call("health_fit", "requestPermission", null));
        assertNull(call("health_fit", "getData", null));
        assertEquals(true, call("health_fit", "disable", null));
        assertEquals("notImplemented", call("health_fit", "other", null));
    }

    @Test
    public void healthConnectWritesHeartRateOnlyWithPermissionAndAllFields() throws Exception {
        HealthConnectServiceStandIn provider = new HealthConnectServiceStandIn();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, provider);
        assertEquals(3, call("wac_health_connect", "getSdkStatus", null));

        Map<String, Object> record = new HashMap<>();
        // Epoch milliseconds: a 60-second window with one 72 bpm sample 30 seconds in.
        record.put("startTime", 1_700_000_000_000L);
        record.put("endTime", 1_700_000_060_000L);
        record.put("metadata", Map.of("recordingMethod", 3));
        record.put("samples", List.of(Map.of("time", 1_700_000_030_000L, "bpm", 72)));
        try {
            // Without the write permission the call is refused, and the check below shows that
            // nothing reached the provider.
            call("wac_health_connect", "sendHeartRate", List.of(record));
            fail();
        } catch (FlutterException e) {
            assertEquals("HAS_NO_PERMISSION", e.code);
        }
        assertEquals(0, provider.getRecords().size());

        grant("android.permission.health.WRITE_HEART_RATE");
        assertEquals(true, call("wac_health_connect", "sendHeartRate", List.of(record)));
        assertEquals(1, provider.getRecords().size());
        // The bpm sent from Dart arrives unchanged in the stored record's first sample.
        assertEquals(72, ((HeartRateRecordInternal) provider.getRecords().get(0)).getSamples().iterator().next().getBeatsPerMinute());

        // Without endTime the record is rejected as INVALID_ARGUMENTS and the count stays at 1, so
        // the check happens before any write.
        record.remove("endTime");
        try {
            call("wac_health_connect", "sendHeartRate", List.of(record));
            fail();
        } catch (FlutterException e) {
            assertEquals("INVALID_ARGUMENTS", e.code);
        }
        assertEquals(1, provider.getRecords().size());
    }

    /** The engine moved to a new host activity (detached, then attached): the plugin still answers. */
    @Test
    public void healthConnectAnswersAfterTheEngineMovesToANewActivity() throws Exception {
        engine.detachFromActivity();
        engine.attachToActivity(Robolectric.buildActivity(ComponentActivity.class).create().get());
        // After detach and attach the channel still replies, with false because this test granted
        // nothing.
        assertEquals(false, call("wac_health_connect", "hasHrPermission", null));
    }

    /** The user's grant on the Health Connect screen, which the package manager then reports. */
    private static void grant(String permission) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The permission must be in the app's requested list, because otherwise indexOf gives -1
        // and the flag update throws.
        int index = Arrays.asList(info.requestedPermissions).indexOf(permission);
        // Setting the GRANTED bit in the mutable package info is what the package manager then
        // reports as granted.
        info.requestedPermissionsFlags[index] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    private List<?> pigeon(String api, Object... arguments) throws Exception {
        String channel = "dev.flutter.pigeon.dynatrace_flutter_plugin." + api;
        // Arguments are sent as one list, encoded with the channel's own message codec.
        ByteBuffer[] reply = StartRunner.send(dart, channel, dart.encodeMessage(channel, Arrays.asList(arguments)));
        // Pigeon replies are lists, so a void call comes back as a single null element.
        return (List<?>) dart.decodeMessage(channel, reply[0]);
    }

    @Test
    public void dynatraceAnswersVersionAndHandsActionsAndWebRequestsToTheAgent() throws Exception {
        assertEquals(List.of(Map.of("#129", List.of("3.35.7"))), pigeon("FlutterVersionInfoApi.getFlutterVersionInfo"));

        // Action: parent, newKey, actionName, platform (0: Android)
        assertEquals(Arrays.asList((Object) null), pigeon("ActionApi.enterAction", Map.of("#129", Arrays.asList(null, 7, "Tap", 0))));
        // The same key is left twice, yet the log check below expects a single leaveAction entry.
        assertEquals(Arrays.asList((Object) null), pigeon("ActionApi.leaveAction", 7));
        assertEquals(Arrays.asList((Object) null), pigeon("ActionApi.leaveAction", 7));
        // WebRequest: requestTag, url, responseCode, responseMessage, requestSize, responseSize
        assertEquals(Arrays.asList((Object) null), pigeon("WebRequestApi.startWebRequestTiming", "tag-1", "https://example.com/", true));
        assertEquals(Arrays.asList((Object) null), pigeon("WebRequestApi.stopWebRequestTiming",
                Map.of("#129", Arrays.asList("tag-1", "https://example.com/", 200, "OK", 512, 20480))));
        // Agent activity is read back from the log lines under the "Dynatrace" tag.
        List<String> agent = ShadowLog.getLogsForTag("Dynatrace").stream().map(l -> l.msg).toList();
        // Exactly one entry each, which catches duplicate enters or a second leave being passed
        // on.
        assertEquals(1, agent.stream().filter(m -> m.startsWith("enterAction Tap#")).count());
        assertEquals(1, agent.stream().filter(m -> m.startsWith("leaveAction Tap#")).count());
        assertTrue(agent.stream().anyMatch(m -> m.startsWith("stopWebRequestTiming tag-1 https://example.com/ 200 OK sent 512 received 20480")));
    }

    @Test
    public void aepPluginHandsTheJumpPageToDartOnce() throws Exception {
        // The jump page is set through the static method, the way a tapped push hands it over.
        CasioAepMobilePlugin.updateAjoJumpPageData(Map.of("jump_page_id", "news", "jump_page_option", ""));
        assertEquals(Map.of("jump_page_id", "news", "jump_page_option", ""), call("casio_aep_mobile", "getAjoJumpPageData", null));
        // A second read returns null, so each jump page reaches Dart only once.
        assertNull(call("casio_aep_mobile", "getAjoJumpPageData", null));
    }
}
