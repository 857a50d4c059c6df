package com.dradania.casio_watch_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.standin.watch.StandInWatch;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AssociationInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * The plugin as Dart meets it: "Class.Method" calls on casio_watch_lib through the engine's
 * messenger, events on casio_watch_lib_event. The library is initialised as the host does, with
 * initLibrary; its singletons live for the whole run, so each test works on its own values.
 */
@RunWith(RobolectricTestRunner.class)
public class CasioWatchLibPluginTest {
    /**
     * What send returns for a null reply, which is how a method with no handler is answered.
     */
    private static final String NOT_IMPLEMENTED = "notImplemented";
    private static final String WATCH = "D0:0D:00:00:00:02";
    /**
     * Static because the watch is put in range only in the first setUp, the one that binds the
     * service.
     */
    private static StandInWatch sWatch;
    /**
     * Static so only the first test that needs the connection scans and connects; later tests find
     * the watch already connected.
     */
    private static boolean sConnected;
    /**
     * Events that reached Dart but that no await has taken yet; JUnit makes a new instance per
     * test, so one test's events do not reach the next test.
     */
    private final List<Map<?, ?>> events = new ArrayList<>();
    private Application app;
    /**
     * Sends to the plugin as Dart would and takes the messages sent to Dart.
     */
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shadow app grants these runtime permissions, so permission checks on Bluetooth,
        // location and notifications pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // WorkManager.initialize throws if called a second time, so it is called only while
        // WorkManager is not yet initialised.
        if (!WorkManager.isInitialized()) {
            // Robolectric runs no manifest provider, so WorkManager's androidx.startup one is done here.
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        // A new engine per test; adding the plugin attaches it to this engine's messenger.
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new CasioWatchLibPlugin());
        dart = engine.getDartExecutor().getDartSide();
        // Listening comes before initLibrary, so the events it sends, including InitCompleted, are
        // delivered to this Dart side.
        send("casio_watch_lib_event", "listen", null);
        ServiceController<GattClientService> service = null;
        if (Library.getInstance().mService == null) {
            // The binding that the OS makes: the bound service is created after the library is set up.
            service = Robolectric.buildService(GattClientService.class);
            // The watch is in range from the start, for the Bluetooth of the service's context.
            sWatch = StandInWatch.putInRange(app, WATCH, "CASIO GW-B5600");
            // The shadow app answers a bindService for GattClientService with the binder of the
            // service being built.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GattClientService.class),
                    service.get().onBind(new Intent(app, GattClientService.class)));
        }
        CasioWatchLibPlugin.initLibrary(app);
        // service is non-null only in the run's first setUp.
        if (service != null) {
            service.create();
        }
        // Runs the work that initialisation posted to the main looper before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Any args pass, so the first InitCompleted event ends the wait.
        await("Library.InitCompleted", args -> true);
    }

    /**
     * The reply is decoded as an envelope; an error envelope makes decodeEnvelope throw
     * FlutterException, which errorOf catches.
     */
    private Object send(String channel, String method, Object arguments) throws Exception {
        AtomicReference<ByteBuffer[]> reply = new AtomicReference<>();
        dart.send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                data -> reply.set(new ByteBuffer[] {data}));
        // Waits up to 5 seconds of wall time, running the main looper each round, since the plugin
        // answers on the main thread.
        for (long end = System.currentTimeMillis() + 5000; reply.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A call with no reply after 5 seconds fails the test.
        assertNotNull(method + " got no reply", reply.get());
        return reply.get()[0] == null ? NOT_IMPLEMENTED : StandardMethodCodec.INSTANCE.decodeEnvelope(reply.get()[0]);
    }

    private Object call(String method, Object arguments) throws Exception {
        return send("casio_watch_lib", method, arguments);
    }

    /**
     * Returns the error code of a call that fails; a call that succeeds fails the test instead.
     */
    private String errorOf(String method, Object arguments) throws Exception {
        try {
            call(method, arguments);
        } catch (FlutterException e) {
            return e.code;
        }
        fail(method + " did not fail");
        // Never reached, since fail throws; the return only satisfies the compiler.
        return null;
    }

    /**
     * Runs the app, its clock moving, until an event of that name whose args pass the test reaches
     * Dart; returns the args.
     */
    private Map<?, ?> await(String name, Predicate<Map<?, ?>> test) throws Exception {
        // Waits up to 60 seconds of wall time; each round moves the shadow main clock 10 ms, so
        // delayed posts and timeouts in the library come due.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Takes the messages sent to Dart since the last round.
            for (DartSide.Message message : dart.takeMessages()) {
                // Only messages on the event channel that carry data are decoded as events.
                if (message.channel.equals("casio_watch_lib_event") && message.data != null) {
                    Map<?, ?> event = (Map<?, ?>) StandardMethodCodec.INSTANCE.decodeEnvelope(message.data);
                    if ("Library.LiveCheckRequest".equals(event.get("name"))) {
                        // Dart answers that the app is alive.
                        dart.send("casio_watch_lib", StandardMethodCodec.INSTANCE.encodeMethodCall(
                                new MethodCall("Library.SetLiveCheckResult", true)), reply -> { });
                    }
                    // Every event is kept, whatever its name, so a later await in the same test
                    // can still match it.
                    events.add(event);
                }
            }
            // Events are checked in the order they arrived, and the first that matches both name
            // and test is returned.
            for (Map<?, ?> event : events) {
                if (name.equals(event.get("name")) && test.test((Map<?, ?>) event.get("args"))) {
                    // Removing the matched event keeps a later await from returning it again; the
                    // loop returns at once, so iteration does not go on over the changed list.
                    events.remove(event);
                    return (Map<?, ?>) event.get("args");
                }
            }
        }
        // The message lists the events that are still unmatched, to show what did arrive.
        throw new AssertionError("no " + name + " event; got " + events);
    }

    /** The stand-in watch, connected by the first test that needs it; it stays connected. */
    private void connectWatch() throws Exception {
        // Runs once per run: scan, wait until the watch is seen, connect, wait for the Connected
        // state.
        if (!sConnected) {
            sConnected = true;
            call("BleManager.RequestScanWatches", null);
            // The test passes once the event's args mention the watch's address anywhere in their
            // text.
            await("BleManager.WatchDiscovered", args -> args.toString().contains(WATCH));
            call("BleManager.ConnectWatch", WATCH);
            await("BleManager.ConnectionStateUpdated", args -> "Connected".equals(args.get("ConnectionState")));
        }
    }

    /** The Arguments of a ConnectingWatch event of the watch. */
    private Map<?, ?> awaitOnWatch(String name) throws Exception {
        return (Map<?, ?>) await("ConnectingWatch." + name, args -> WATCH.equals(args.get("Identifier"))).get("Arguments");
    }

    /**
     * Builds a map from alternating keys and values, e.g. map("A", 1, "B", 2) gives {A=1, B=2};
     * HashMap also allows null values, which the tests use for "Watch".
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void libraryAnswersInitAndKeepsTheUsageArea() throws Exception {
        // Init is answered with null and sends InitCompleted again, which the next line takes.
        assertNull(call("Library.Init", null));
        await("Library.InitCompleted", args -> true);
        call("Library.SetUsageArea", "JP");
        assertEquals("JP", call("Library.UsageArea", null));
        // An unknown method of a known class and an unknown class are both answered with a null
        // reply.
        assertEquals(NOT_IMPLEMENTED, call("Library.NoSuchMethod", null));
        assertEquals(NOT_IMPLEMENTED, call("NoSuchClass.Method", null));
    }

    @Test
    public void gtsDumpShowsTheTimeCorrection() throws Exception {
        assertTrue(((String) call("GtsManager.DumpLogs", null)).contains("offset="));
    }

    @Test
    public void anUnknownGtsManagerMethodIsAnsweredNotImplemented() throws Exception {
        assertEquals(NOT_IMPLEMENTED, call("GtsManager.NoSuchMethod", null));
    }

    @Test
    public void advertiseParametersRoundTripAndABadMapChangesNothing() throws Exception {
        // Copied into a HashMap so the test can change it; the library returns all 26 parameters.
        Map<String, Object> parameters = new HashMap<>((Map<String, Object>) call("AdvertiseParameterManager.GetAdvertiseParameter", null));
        assertEquals(26, parameters.size());
        parameters.put("UseAdvertiseParamPeriodUntilSuspensionOfAutoAdvertise", true);
        parameters.put("AdvertiseParamPeriodUntilSuspensionOfAutoAdvertise", 600);
        assertNull(call("AdvertiseParameterManager.SetAdvertiseParameter", parameters));
        // The changed map is returned in full, so both changed values were stored.
        assertEquals(parameters, call("AdvertiseParameterManager.GetAdvertiseParameter", null));

        Map<String, Object> bad = new HashMap<>(parameters);
        // One value is changed and one key is removed; the library rejects the map with the error
        // code "MethodCall".
        bad.put("AdvertiseParamAfterSleepResetOrKeyFunctionAdvertiseInterval", 1);
        bad.remove("UseAdvertiseParamRegularBeaconAdvertisementAdvertisingTime");
        assertEquals("MethodCall", errorOf("AdvertiseParameterManager.SetAdvertiseParameter", bad));
        // The rejected map changed nothing: the stored parameters are still those of the first
        // set.
        assertEquals(parameters, call("AdvertiseParameterManager.GetAdvertiseParameter", null));
    }

    @Test
    public void eventCacheIsAnsweredOnceWithItsJson() throws Exception {
        // A cache row is written straight into the database at event time 1000 and kind 5, so the
        // range 0 to 2000 with kind 5 takes it in.
        CWLDBHelper.getInstance(app).insertStampCache(1000L, 5, "MissionStampUpdated",
                CasioWatchLibUtil.mapToJsonString(map("StampList", Collections.singletonList("2024-05-01 00:00:00.000Z"), "Success", true)), null);
        Map<String, Object> range = map("FromEventTime", 0, "ToEventTime", 2000, "EventKind", 5);
        List<?> cache = (List<?>) call("BleManager.GetEventCache", range);
        assertEquals(1, cache.size());
        Map<?, ?> item = (Map<?, ?>) cache.get(0);
        assertEquals("MissionStampUpdated", item.get("EventName"));
        assertEquals(map("StampList", Collections.singletonList("2024-05-01 00:00:00.000Z"), "Success", true), item.get("OriginalData"));
        // DelayedData was inserted as null and comes back as null.
        assertNull(item.get("DelayedData"));
        // A second read of the same range is empty, so reading the cache uses it up.
        assertEquals(Collections.emptyList(), call("BleManager.GetEventCache", range));
    }

    @Test
    public void transferCacheIsAnsweredOnceWithItsData() throws Exception {
        // A row at event time 3000, inside the range 2500 to 3500; its JSON text holds a byte
        // array, and the byte array {9} is its binary data.
        CWLDBHelper.getInstance(app).insertWatchDataTRCompCache(3000L, 3, "WatchDataTransmitCompleted",
                CasioWatchLibUtil.mapToJsonString(map("WatchData", "Dive", "Value", new byte[] {1, 2})), null, new byte[] {9});
        Map<String, Object> range = map("FromEventTime", 2500, "ToEventTime", 3500);
        List<?> cache = (List<?>) call("WatchDataManager.GetWatchDataTRCompEventCache", range);
        assertEquals(1, cache.size());
        Map<?, ?> item = (Map<?, ?>) cache.get(0);
        // The byte array that was written into the JSON comes back as a list of integers, [1, 2].
        assertEquals(map("WatchData", "Dive", "Value", Arrays.asList(1, 2)), item.get("TextData"));
        assertEquals(9, ((byte[]) item.get("BinData"))[0]);
        assertEquals(Collections.emptyList(), call("WatchDataManager.GetWatchDataTRCompEventCache", range));
    }

    @Test
    public void nextAirDataUpdateTimeIsSentAsUtc() throws Exception {
        // 86,400,000 ms is one day after the epoch; plus 1 ms it shows as "1970-01-02
        // 00:00:00.001Z" in UTC.
        CasioLibPrefs.setAirDataServerNextAccessTime(Library.getInstance().mService, 86_400_000L + 1);
        assertEquals("1970-01-02 00:00:00.001Z", call("AirDataManager.NextAutoUpdateTime", null));
    }

    @Test
    public void airDataIntervalsAreKeptPerAppState() throws Exception {
        call("AirDataManager.SetAirDataWriteConvoyDataInterval", map("Target", "General", "AppState", "Foreground", "msec", 77));
        call("AirDataManager.SetAirDataWriteConvoyDataInterval", map("Target", "General", "AppState", "Background", "msec", 333));
        // The Background value 333 was set later but does not replace the Foreground value 77.
        assertEquals(77, call("AirDataManager.GetAirDataWriteConvoyDataInterval", map("Target", "General", "AppState", "Foreground")));
        call("AirDataManager.SetAirDataSleepAfterCrcInterval", map("Target", "STM", "AppState", "Foreground", "msec", 15));
        call("AirDataManager.SetAirDataSleepAfterCrcInterval", map("Target", "STM", "AppState", "Background", "msec", 40));
        // Likewise 40 for Background leaves 15 for Foreground of the STM target.
        assertEquals(15, call("AirDataManager.GetAirDataSleepAfterCrcInterval", map("Target", "STM", "AppState", "Foreground")));
    }

    @Test
    public void cityListEntriesAreFoundByNumber() throws Exception {
        List<?> cities = (List<?>) call("CityData.AllCityList", null);
        // The middle entry of the list; the map is copied so its time info can be removed.
        Map<String, Object> city = new HashMap<>((Map<String, Object>) cities.get(cities.size() / 2));
        Map<String, Object> found = new HashMap<>((Map<String, Object>) call("CityData.GetCity", city.get("CityNo")));
        // The time info depends on the current time, so it is taken out of both maps before they
        // are compared.
        Map<?, ?> time = (Map<?, ?>) found.remove("CityTimeInfo");
        city.remove("CityTimeInfo");
        assertEquals(city, found);
        // The city's wall-clock time is sent without a zone: now, shifted by the city's offset in minutes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, with an offset of 540 minutes the DateTime runs 9 hours ahead of UTC, and
        // subtracting 540 × 60,000 ms gives back the present moment.
        long shown = format.parse((String) time.get("DateTime")).getTime() - (int) time.get("TimeZone") * 60_000L;
        assertTrue(Math.abs(shown - System.currentTimeMillis()) < 10_000);
        // "Sometimes" is not an accepted DST setting, so the call is answered with the error code
        // "MethodCall".
        assertEquals("MethodCall", errorOf("CityData.CityTimeInfo",
                map("CityNo", city.get("CityNo"), "Latitude", 0.0, "Longitude", 0.0, "DstSetting", "Sometimes")));
    }

    @Test
    public void timeZoneLibraryInfoOfAPosition() throws Exception {
        Map<?, ?> info = (Map<?, ?>) call("LocationManager.GetTZLibInfo", map("Latitude", 35.68, "Longitude", 139.69));
        // The offset is in minutes: 540 is 9 hours ahead of UTC at this position, with no daylight
        // saving.
        assertEquals(540, info.get("TimeZone"));
        assertEquals(false, info.get("Dst"));
        assertTrue(((String) info.get("UTCTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void findMeSoundsAreLookedUpByUrl() throws Exception {
        List<?> presets = (List<?>) call("FindMeManager.PresetFindMeInfoList", null);
        Map<?, ?> preset = (Map<?, ?>) presets.get(0);
        assertEquals("Preset", preset.get("SoundType"));
        // The lookup by URL gives back the same map as the preset list, and an unknown URL gives
        // null.
        assertEquals(preset, call("FindMeManager.GetFindMeInfo", preset.get("URL")));
        assertNull(call("FindMeManager.GetFindMeInfo", "/no/such/sound.mp3"));
    }

    @Test
    public void synchronousBuzzerSoundAndVolumeAreKeptPerType() throws Exception {
        Map<?, ?> preset = (Map<?, ?>) ((List<?>) call("SynchronousBuzzerManager.GetPresetSynchronousBuzzerInfoList", "Alarm")).get(0);
        call("SynchronousBuzzerManager.SetSynchronousBuzzerInfo", map("Type", "Alarm", "Info", preset));
        // The preset stored for the Alarm type is read back unchanged.
        assertEquals(preset, call("SynchronousBuzzerManager.GetSynchronousBuzzerInfo", map("Type", "Alarm")));
        call("SynchronousBuzzerManager.SetSynchronousBuzzerVolume", map("Type", "Timer", "Volume", 0.75));
        // The volume set for the Timer type is kept as a double.
        assertEquals(0.75, call("SynchronousBuzzerManager.GetSynchronousBuzzerVolume", "Timer"));
    }

    @Test
    public void profileWeightIsStoredInKilogramsAndShownInTheChosenUnit() throws Exception {
        call("Library.SetUsageArea", "US");
        call("Profile.SetUnitType", map("WeightUnit", 1));
        // The weight is given as 150 while unit 1 is chosen; the target steps do not depend on the
        // unit.
        call("Profile.SetProfile", map("Weight", 150.0, "TargetSteps", 9000));
        call("Profile.SetUnitType", map("WeightUnit", 0));
        Map<?, ?> profile = (Map<?, ?>) call("Profile.GetProfile", null);
        assertEquals(true, profile.get("Success"));
        // 150 × 0.4536 ≈ 68.04, so switching to unit 0 shows the stored weight converted by the
        // pound-to-kilogram factor.
        assertEquals(68.04, ((Number) profile.get("Weight")).doubleValue(), 0.01);
        assertEquals(9000, profile.get("TargetSteps"));
    }

    @Test
    public void connectedWatchAnswersEveryReadAndCccWrite() throws Exception {
        connectWatch();
        call("ConnectingWatch.ReadCharacteristic", map("Identifier", WATCH, "Arguments", map("Target", "QxCode", "Unit", 0)));
        // A read is answered by an UpdatedResponse event for the watch, not by the call's reply.
        Map<?, ?> read = awaitOnWatch("UpdatedResponse");
        assertEquals("QxCode", read.get("Target"));
        assertEquals("Success", read.get("Result"));
        call("ConnectingWatch.WriteEnabledCCCDescriptor", map("Identifier", WATCH, "Arguments", map("Target", "BasicSetting", "Enabled", true)));
        // The CCC write on BasicSetting is answered with Failed, and the response names the
        // target.
        assertEquals(map("Result", "Failed", "Target", "BasicSetting"), awaitOnWatch("WriteCCCResponse"));
    }

    @Test
    public void notificationManagerSettingIsWrittenToTheWatchAndReadBack() throws Exception {
        connectWatch();
        byte[] value = {0x11, 0x22, 0x33};
        call("NotificationManager.WriteNotificationManager", map("Identifier", WATCH, "Value", value));
        // The write's outcome comes as an event, not as the call's reply.
        assertEquals(true, await("NotificationManager.WriteNotificationManagerResponse", args -> true).get("Success"));
        call("NotificationManager.ReadNotificationManager", WATCH);
        Map<?, ?> read = await("NotificationManager.UpdateNotificationManagerResponse", args -> true);
        assertEquals(true, read.get("Success"));
        // The bytes read back are the ones that were written.
        assertArrayEquals(value, (byte[]) read.get("Value"));
    }

    @Test
    public void tidePortsAndAWriteToAWatchNotConnected() throws Exception {
        Map<?, ?> port = (Map<?, ?>) ((List<?>) call("TideManager.PortList", null)).get(0);
        Map<?, ?> tide = (Map<?, ?>) call("TideManager.GetPort4ComponentTide", port.get("PortID"));
        assertEquals(port.get("PortName"), tide.get("PortName"));
        assertNotNull(tide.get("TimeZone"));
        // The port's tide comes back as list entry 1, under the same port name.
        assertEquals(1, tide.get("ListNo"));
        // The address is not connected, so the write fails at once.
        call("TideManager.WriteTideAppSettings", map("Identifier", "00:11:22:33:44:77", "AppHarborID", port.get("PortID"), "Data", new byte[] {1}));
        // The response names no watch and reports failure.
        assertEquals(map("Watch", null, "Success", false), await("TideManager.WriteTideAppSettingsResponse", args -> true));
    }

    @Test
    public void registeredWatchKeepsItsNickName() throws Exception {
        connectWatch();
        call("RegisteredWatch.SetNickName", map("Identifier", WATCH, "Arguments", "My watch"));
        assertEquals("My watch", call("RegisteredWatch.NickName", map("Identifier", WATCH)));
        // The name set on the registered watch is also the name of the connecting watch at the
        // same address.
        assertEquals("My watch", call("ConnectingWatch.NickName", map("Identifier", WATCH)));
    }

    @Test
    public void aCallOnAWatchNotConnectedIsAnsweredWithAnError() throws Exception {
        // A ConnectingWatch call for an address that is not connected is answered with the error
        // code "MethodCall".
        assertEquals("MethodCall", errorOf("ConnectingWatch.NickName", map("Identifier", "00:11:22:33:44:88")));
    }

    @Test
    public void digitalAttentionUpdatesAreSwitchedPerPairedWatch() throws Exception {
        connectWatch();
        // The setter and the getter both wrap their answer in a map under "Result".
        assertEquals(map("Result", true), call("DigitalAttention.SetEnableUpdateData", map("Identifier", WATCH, "Enable", true)));
        assertEquals(map("Result", true), call("DigitalAttention.IsEnableUpdateData", WATCH));
        call("DigitalAttention.SetEnableUpdateData", map("Identifier", WATCH, "Enable", false));
        assertEquals(map("Result", false), call("DigitalAttention.IsEnableUpdateData", WATCH));
    }

    @Test
    public void digitalAttentionTestDataIsStoredForTheLastWeek() throws Exception {
        connectWatch();
        // Replaces the watch's data with test data, which the next lines read back.
        assertEquals(map("Result", true), call("DigitalAttention.ReplaceTestData", WATCH));
        List<?> days = (List<?>) ((Map<?, ?>) call("DigitalAttention.GetDigitalAttentionDataFromDays",
                map("Identifier", WATCH, "BeforeDays", 7))).get("DigitalAttentionDataList");
        // Asking for 7 days gives one entry per day.
        assertEquals(7, days.size());
        // Entry 0 is today, with the values of the test data.
        Map<?, ?> today = (Map<?, ?>) days.get(0);
        assertEquals(80, today.get("BatteryPeak"));
        assertEquals(3, today.get("ChargePower"));
    }

    @Test
    public void locationSettingsAreKept() throws Exception {
        call("LocationAndHeightSettingsAndroid.SetMinimumTime", 7000);
        // The value is sent as an int and comes back as a long.
        assertEquals(7000L, call("LocationAndHeightSettingsAndroid.MinimumTime", null));
    }

    @Test
    public void dexDataOnTheBirthdayIsTheBirthdayImage() throws Exception {
        Calendar today = Calendar.getInstance();
        // A birthday 30 years before today, so today is the birthday; Calendar months start at 0,
        // hence the + 1.
        String birthday = String.format("%04d-%02d-%02d 00:00:00", today.get(Calendar.YEAR) - 30,
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(map("Success", true), call("DexServiceManager.SetBirthDay", map("DateTime", birthday)));
        byte[] dex = DexServiceManager.getInstance().getDexData();
        // On the birthday the dex data is 77 bytes long.
        assertEquals(77, dex.length);
        // deximage/dotdesign_birthday.bmp is a triangle: its middle column is all dots, its edges none.
        assertEquals(0x00, dex[6 + 25]);
        assertEquals((byte) 0xFE, dex[6]);
        call("DexServiceManager.ResetBirthDay", null);
        // After a reset of the birthday no dex data is left.
        assertEquals(0, DexServiceManager.getInstance().getDexData().length);
    }

    @Test
    public void scheduleUpdateNamesTheConnectedWatchOnly() throws Exception {
        connectWatch();
        GattClientService service = Library.getInstance().mService;
        // A device other than the connected watch gives the event a null Watch.
        service.notifyOnScheduleTimerScheduleUpdated(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), true);
        assertEquals(map("Watch", null, "Success", true), await("ScheduleTimerManager.ScheduleUpdated", args -> true));
        // The connected watch's device gives an event that names it by its address.
        service.notifyOnScheduleTimerScheduleUpdated(sWatch.getDevice(), false);
        Map<?, ?> event = await("ScheduleTimerManager.ScheduleUpdated", args -> true);
        assertEquals(WATCH, ((Map<?, ?>) event.get("Watch")).get("Identifier"));
    }

    @Test
    public void serialStatusOfAnUnknownWatchIsIncomplete() throws Exception {
        // The serial state is sent as its ordinal, under "SerialStatus".
        assertEquals(map("SerialStatus", PPLSerialState.Incomplete.ordinal()),
                call("PPLAuthenticate.GetSerialStatus", map("Identifier", "00:11:22:33:44:66")));
    }

    @Test
    public void authenticatingAnUnknownWatchIsAnswered() throws Exception {
        // Even for an unknown watch the request is answered with null rather than an error.
        assertNull(call("PPLAuthenticate.RequestAuthenticate", map("Identifier", "00:11:22:33:44:66")));
    }

    @Test
    public void timeAdjustmentOfTheConnectedWatchSucceeded() throws Exception {
        connectWatch();
        // Connecting set the watch's time, so the status is "SuccessAll".
        assertEquals("SuccessAll", call("TimeAdjustmentStatusManager.GetStatus", null));
    }

    /** When CWLReceiver's alarm goes off, or null if none is set. */
    private Calendar dailyAlarm() {
        // Returns the time of the last scheduled alarm whose intent carries CWLScheduleWorker's
        // action, in the default time zone.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Calendar alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            if (CWLScheduleWorker.ACTION_NAME.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = Calendar.getInstance();
                alarm.setTimeInMillis(scheduled.getTriggerAtMs());
            }
        }
        return alarm;
    }

    @Test
    public void aTimeChangeSetsTheDailyAlarmAtEight() throws Exception {
        // The receiver is called directly, as the system would call it after a clock change.
        new CWLReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        Calendar alarm = dailyAlarm();
        assertEquals(8, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
        // The alarm is set for eight o'clock in the future, not for a time already past.
        assertTrue(alarm.getTimeInMillis() > System.currentTimeMillis());
    }

    /** A fix as the phone's GPS gives it now. */
    private Location fix(double latitude, double longitude) {
        // Wall time and elapsed realtime are both set to now, with accuracy 5 m and altitude 40 m.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(40.0);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes to the LocationManager of the service's context, the one the library
        // listens on; idling the looper delivers it.
        shadowOf(Library.getInstance().mService.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    @Test
    public void watchStatusOfTodayCountsTheTimeSetOnConnecting() throws Exception {
        connectWatch();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The day is written as yyyyMMdd in UTC, the same day that the time was set on connecting.
        Map<?, ?> status = (Map<?, ?>) call("WatchStatus.getWatchStatus", map("identifier", WATCH, "yearMonthDate", day.format(new Date())));
        assertTrue((int) status.get("setTimeCount") >= 1);
        // -1 for chargePower, while setTimeCount above shows at least one time set.
        assertEquals(-1, status.get("chargePower"));
        // A day with no record is answered with null.
        assertNull(call("WatchStatus.getWatchStatus", map("identifier", WATCH, "yearMonthDate", "19700101")));
    }

    @Test
    public void aLocationFixIsReportedAndKeptInTheHistory() throws Exception {
        // Location access needs the library's service in the foreground, which it asks for when created.
        Library.getInstance().mService.onStartCommand(new Intent(app, GattClientService.class)
                .setAction(GattClientService.ACTION_START_FOREGROUND), 0, 1);
        // Answered at once, the outcome by its event; without a fix after both tries it fails.
        assertNull(call("LocationAndHeightManager.StartGetLocation", map("Identifier", WATCH)));
        // 25 seconds pass with no fix, so the first request ends with a failed completion event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(false, await("LocationAndHeightManager.OnGetLocationCompleted", args -> true).get("Success"));
        assertNull(call("LocationAndHeightManager.StartGetLocation", map("Identifier", WATCH)));
        shadowOf(Looper.getMainLooper()).idle();
        // This fix arrives while the second request is running, so that request succeeds.
        fix(35.68, 139.69);
        assertEquals(true, await("LocationAndHeightManager.OnGetLocationCompleted", args -> true).get("Success"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) call("LocationAndHeightManager.GetLocationAndHeightHistory", map("Identifier", WATCH))).get(0);
        assertEquals(35.68, (double) entry.get("Latitude"), 1e-9);
        assertEquals(139.69, (double) entry.get("Longitude"), 1e-9);
        // The history's first entry is this fix, numbered 1.
        assertEquals(1, entry.get("No"));
    }

    @Test
    public void aLocationRequestWithBothProvidersOffFails() throws Exception {
        Library.getInstance().mService.onStartCommand(new Intent(app, GattClientService.class)
                .setAction(GattClientService.ACTION_START_FOREGROUND), 0, 1);
        LocationManager location = Library.getInstance().mService.getSystemService(LocationManager.class);
        // The states of both providers are saved so the finally block can restore them, since
        // later tests in the run use the same service and LocationManager.
        boolean network = location.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps = location.isProviderEnabled(LocationManager.GPS_PROVIDER);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        try {
            call("LocationAndHeightManager.StartGetLocation", map("Identifier", WATCH));
            assertEquals(false, await("LocationAndHeightManager.OnGetLocationCompleted", args -> true).get("Success"));
        } finally {
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        }
    }

    @Test
    public void theStepTrackerCachesTheFixesWhileItRuns() throws Exception {
        // The tracker starts and reports that it is running.
        assertEquals(true, call("LocationBackground.StartStepTracker", 2));
        assertEquals(true, call("LocationBackground.IsStepTrackerRunning", null));
        Location first = fix(48.85, 2.35);
        call("LocationBackground.StopStepTracker", null);
        // This fix comes after the stop, so it is not cached, although it lies in the same minute
        // range as the first.
        fix(48.86, 2.36);
        Map<String, Object> range = map("Start", first.getTime() - 60_000, "End", first.getTime() + 60_000);
        List<?> cached = (List<?>) call("LocationBackground.QueryCachedLocations", range);
        assertEquals(1, cached.size());
        Map<?, ?> location = (Map<?, ?>) cached.get(0);
        assertEquals("wgs84", location.get("CoordinateType"));
        assertEquals(48.85, (double) location.get("Latitude"), 1e-9);
        call("LocationBackground.ClearCachedLocations", null);
        // Clearing leaves nothing in the same range.
        assertEquals(Collections.emptyList(), call("LocationBackground.QueryCachedLocations", range));
    }

    @Test
    public void aBootStartsTheWatchServiceAndKeepsTheOneMinuteAlarm() throws Exception {
        // The library has just set its one-minute alarm, as it does on start.
        CWLScheduleWorker.setNextAlarm(app, true);
        // The boot broadcast goes to the receivers registered in the shadow app; idling lets them
        // start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips the services started earlier in the run until it finds the one started with the
        // boot action; if none is found, started is null and the next line fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !Intent.ACTION_BOOT_COMPLETED.equals(started.getAction()));
        assertEquals(GattClientService.class.getName(), started.getComponent().getClassName());
        // The boot keeps it: the daily check still comes in a minute.
        assertTrue(dailyAlarm().getTimeInMillis() < System.currentTimeMillis() + 120_000);
    }

    @Test
    public void anAssociatedWatchThatAppearsIsConnected() throws Exception {
        // An address other than WATCH, so the connection event cannot be the one of the watch that
        // is already connected.
        String address = "D0:0D:00:00:00:05";
        StandInWatch.putInRange(app, address, "CASIO GW-B5600");
        // The companion device service is built and created as the system would create it.
        CasioCompanionDeviceService service = Robolectric.buildService(CasioCompanionDeviceService.class).create().get();
        // The address is given in lower case, while the connection event is matched against the
        // upper-case form.
        service.onDeviceAppeared(AssociationInfoBuilder.newBuilder().setId(5)
                .setDeviceMacAddress(address.toLowerCase(Locale.US)).setDisplayName("CASIO GW-B5600").build());
        await("BleManager.ConnectionStateUpdated", args -> "Connected".equals(args.get("ConnectionState"))
                && address.equals(((Map<?, ?>) args.get("Watch")).get("Identifier")));
    }
}
