/*
 * Runs as an Android service that owns the watch connections. It keeps one ConnectWatchClient per
 * BluetoothDevice, a cache of WatchInfo rebuilt from the paired-watch database plus devices still
 * advertising or connected, and a scan connector whose mode and reconnect list are recomputed
 * whenever a connection state changes. Broadcast receivers for adapter state, airplane mode, bond
 * changes and a permission action feed the same scan and client logic, while GATT callbacks from
 * auto-connect are routed to the matching client. Connection, BLE, air-data and watch-data events
 * fan out to listener sets. onCreate must build the handlers before reloadScanConnector and the
 * receivers, and onDestroy unwinds them; the service also runs the foreground notification,
 * companion-device presence observing and a Bluetooth off-then-on reboot sequence.
 */
package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationInfo;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceNotAssociatedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.dradania.casiolib.R;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.ServerCheckService;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.analytics.AWSWatchGoogleAnalyticsDataSender;
import com.dradania.casiolib.analytics.AnalyticsServer;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectType;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionState;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener.ConnectionStateChangeArgs;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.ble.common.OnScanCallBackResultListenerBase;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.gts.GTSClock;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationAndHeightManager;
import com.dradania.casiolib.location.LocationBackground;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.location.RunModeLocationServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.WatchSerialGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Extends ScheduledTaskService, whose schedule, cancel and hasTask calls are keyed by strings; the
 * timeouts and periodic jobs in this class use the SCHEDULED_TASK_KEY_ constants below so a
 * pending task can be found and cancelled later.
 */
public class GattClientService extends ScheduledTaskService {

	/**
	 * Age limit for always-connect models: once the last time setting is at least this old (24
	 * hours), updateEnabledScanConnectorForCurrentConnection puts the watch on the reconnect list
	 * even under restricted multi-connection.
	 */
	private static final long ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL = TimeUnit.HOURS.toMillis(24L);

	/**
	 * Actions recognised by onStartCommand; an intent whose action matches none of them only
	 * produces the start and end log lines.
	 */
	public static final String ACTION_GTS_COMMAND = "com.dradania.casiolib.intent.action.GTS_COMMAND"; //$NON-NLS-1$
	/**
	 * Starts foreground through myStartForeground, honouring
	 * EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION; data sync is never suppressed on this path.
	 */
	public static final String ACTION_START_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_START_FOREGROUND"; //$NON-NLS-1$
	/**
	 * Leaves foreground without recording anything, so a later onCreate may still treat the
	 * service as foreground.
	 */
	public static final String ACTION_STOP_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND"; //$NON-NLS-1$
	/**
	 * Sent by the stop action on the notification; besides leaving foreground it saves a
	 * preference that onCreate reads on API 31 and later.
	 */
	public static final String ACTION_STOP_FOREGROUND_FROM_USER = "com.dradania.casiolib.intent.action.ACTION_STOP_FOREGROUND_FROM_USER"; //$NON-NLS-1$
	/**
	 * Re-enters foreground with neither location nor data sync suppressed.
	 */
	public static final String ACTION_RESTART_FOREGROUND = "com.dradania.casiolib.intent.action.ACTION_RESTART_FOREGROUND"; //$NON-NLS-1$
	public static final String EXTRA_ACTION = "action"; //$NON-NLS-1$
	public static final String EXTRA_REASON = "reason"; //$NON-NLS-1$
	/**
	 * Boolean extra read by the ACTION_START_FOREGROUND branch; true asks myStartForeground to
	 * leave out the location service type unless location is already active.
	 */
	public static final String EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION = "foregroundServiceTypeLocation"; //$NON-NLS-1$
	/**
	 * Accepted by onStartCommand but only produces a warning log.
	 */
	public static final String INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK = "com.dradania.casiolib.intent.action.REQUEST_MANUAL_MAIL_CHECK"; //$NON-NLS-1$

	/**
	 * Request code passed with the companion-device chooser in associateDevelopMode; the chooser
	 * result goes to the current activity, not to this service.
	 */
	private static final int SELECT_DEVICE_REQUEST_CODE = 42;

	/**
	 * Grace period in milliseconds: after setEnabledAutoConnection(true), isEnabledAutoConnection
	 * only turns true once this much uptime has passed.
	 */
	private static final long ENABLE_AUTO_CONNECTION_DELAY = 1000L;
	/**
	 * Shared by every instance and thread: set true after ServiceCompat.startForeground returns in
	 * myStartForeground, false on either stop action, and seeded from the user-stop preference in
	 * onCreate on API 31 and later. isLocationAccessPermitted reads it.
	 */
	public static volatile boolean mIsForeground = false;

	public static HashMap<String, Long> mLastAppearedTime = new HashMap<>();
	/**
	 * Keyed by upper-case MAC address; an entry mapped to true makes startObservingAllAssociations
	 * skip that address. This class only reads the map.
	 */
	public static HashMap<String, Boolean> mScheduledObserving = new HashMap<>();

	/**
	 * Compared against the leading bytes of a scan record in onLeScan; a match from a
	 * part-time-link model marks the sighting as ConnectType.FINDME instead of NORMAL.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final byte[] FINDME_PACKET_PREFIX = new byte[] {
	        /* Flags */0x02, 0x01, 0x06,
	        /* Complete List of 16-bit Service UUIDs (0x1802) */0x03, 0x03, 0x02, 0x18,
	        /* Complete Local Name header */0x0E, 0x09 };

	/**
	 * Broadcast that reopens the internal scan gate through mPermissionChkRequestReceiver;
	 * onCreate registers it with RECEIVER_EXPORTED.
	 */
	public static final String ACTION_UPDATE_PERMISSION = "com.dradania.casiolib.action.UPDATE_PERMISSION";

	/**
	 * Task keys for ScheduledTaskService; each schedule, cancel or hasTask call in this class
	 * names one of these.
	 */
	private static final String SCHEDULED_TASK_KEY_REBOOT_BT = "private/reboot_bt"; //$NON-NLS-1$
	private static final String SCHEDULED_TASK_KEY_RESET_UPDATE_ENABLED_SCAN_CONNECTOR = "private/reset_update_enabled_scan_connector"; //$NON-NLS-1$
	private static final String SCHEDULED_TASK_KEY_LIVE_CHECK_TIMEOUT = "private/live_check_timeout"; //$NON-NLS-1$
	private static final String SCHEDULED_TASK_KEY_REWRITE_STEP_COUNT_DATA_REQUEST_TIMEOUT = "private/rewrite_step_count_data_request_timeout"; //$NON-NLS-1$
	private static final String SCHEDULED_TASK_KEY_BACKGROUND_SCAN_TIMEOUT = "private/background_scan_timeout"; //$NON-NLS-1$
	private static final String SCHEDULED_TASK_KEY_CLEANUP_COLLECTION_LOG = "private/cleanup_collection_log"; //$NON-NLS-1$

	/**
	 * Returned from onBind; LocalBinder.getService hands in-process clients this instance
	 * directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Concurrent set so callbacks can be added or removed while
	 * notifyOnServiceDestroyLifecycleCallbacks iterates it during onDestroy.
	 */
	private final Set<IServiceLifecycleCallbacks> mLifecycleCallbacksSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * State for isBluetoothSafe: wall-clock time of the previous call and how many calls have
	 * landed close together since the counter was last reset.
	 */
	private long bluetoothSafeLastCallTime;
	private int bluetoothSafeCallCounter;
	/**
	 * Window and cap for isBluetoothSafe: calls less than 7000 ms apart are counted, and once the
	 * count is above 2 the check fails.
	 */
	private final long bluetoothSafeIntervalTime = 7000;
	private final int bluetoothSafeMaxConter = 2;
	/**
	 * Created and started in onCreate and destroyed in onDestroy; it stays null if onCreate
	 * returned early for a missing adapter.
	 */
	private GattServerService mGattServerService;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Guards mWatchInfoList, a plain ArrayList; the methods that read or change the cache take
	 * this lock, and because Java monitors are reentrant they may call each other while holding
	 * it.
	 */
	private final Object mWatchInfoListLock;
	/**
	 * Cache of WatchInfo objects: paired watches from the database plus unpaired watches still
	 * advertising or connected, rebuilt by getAndUpdateWatchInfoList.
	 */
	private final List<WatchInfo> mWatchInfoList;
	/**
	 * Attached to cached WatchInfo objects together with mServiceHandler, so advertise-state
	 * changes reach the connection listeners through notifyOnChangedAdvertiseState.
	 */
	private final WatchInfo.IOnAdvertiseStateChangedListener mOnAdvertiseStateChangedListener = new WatchInfo.IOnAdvertiseStateChangedListener() {
		@Override
		public void onChangedAdvertiseState(WatchInfo watchInfo) {
			notifyOnChangedAdvertiseState(watchInfo);
		}

	};
	/**
	 * One ConnectWatchClient per device. The copy-on-write list gives iterators a snapshot, but
	 * find-or-create and remove still hold mConnectWatchClientListLock so two threads cannot add
	 * two clients for the same device.
	 */
	private final List<ConnectWatchClient> mConnectWatchClientList;
	private final Object mConnectWatchClientListLock;
	/**
	 * Paired devices blocked from auto-connect after boot or airplane mode; while it is non-empty
	 * and the 48-hour timeout has not fired, isEnableUseConnectAuto returns false and
	 * reloadScanConnector picks ManualScanConnector.
	 */
	private final Set<BluetoothDevice> mNotConnectedAfterBootCompletedDevices;
	/**
	 * Main-looper handler: the default-network callback, WatchInfo advertise listeners and the
	 * overlay calls run on it.
	 */
	private Handler mServiceHandler;
	/**
	 * Handler on the dedicated ble-handler-thread; handed to each scan connector and its looper is
	 * quit in onDestroy.
	 */
	private Handler mCallScanConnectHandler;
	/**
	 * Active connector, AutoScanConnector or ManualScanConnector, replaced as a whole by
	 * reloadScanConnector.
	 */
	private ScanConnectorBase mScanConnector;
	/**
	 * Last mode requested through the public API; kept while the internal gate is closed so
	 * setEnabledScanConnector(true) can restore it. Starts as RECONNECT.
	 */
	private ScanConnectorBase.Mode mRequestingScanConnectorMode;
	/**
	 * Single reconnect target from setScanConnectorReconnectMode; when non-null it replaces the
	 * computed reconnect list in setEnabledScanConnector. setScanConnectorMode clears it.
	 */
	private BluetoothDevice mRequestingScanConnectorReconnectDevice;
	/**
	 * Internal gate, closed for example by connect, by a client in CONNECTING and by Bluetooth
	 * turning off; while closed, public mode requests are only recorded, not applied.
	 */
	private boolean mEnabledScanConnectorOnInternal;
	/**
	 * Reconnect list from updateEnabledScanConnectorForCurrentConnection; null when
	 * multi-connection is not restricted or no list has been computed yet.
	 */
	private List<BluetoothDevice> mEnableReconnectDeviceList;
	private volatile boolean mIsEnabledWaitForConnection;
	/**
	 * REBOOTING from a successful adapter disable in requestResetBluetooth until STATE_ON arrives
	 * or BluetoothOnRunnable runs; while it is not NONE, isBluetoothAdapterEnabled reports false
	 * and the static isBluetoothEnabled reports true.
	 */
	private static volatile BluetoothRebootState sBluetoothRebootState = BluetoothRebootState.NONE;
	/**
	 * 48 hours after a boot or airplane-mode block is armed, the timeout task lifts the block if
	 * devices are still waiting.
	 */
	private static final long BACKGROUND_SCAN_TIMEOUT = TimeUnit.HOURS.toMillis(48L);
	/**
	 * Set by the timeout task; once true, isEnableUseConnectAuto returns true no matter which
	 * devices are still blocked. onBootCompleted and scheduleStopServiceOnBackgroundScanTask reset
	 * it.
	 */
	private volatile boolean mIsBackgroundScanTimeout;
	/**
	 * Marks that the cannot-connect-in-background notice is wanted, either at once or when the
	 * 48-hour timeout fires; cleared together with notification id 6 when the last blocked device
	 * goes away.
	 */
	private volatile boolean mIsNeedCannotConnectBackgroundNotification;
	private volatile boolean mIsEnabledDataTransmitOnConnection;
	/**
	 * The collection-log task first runs 12 hours after onCreate and then repeats every 12 hours.
	 */
	private static final long CLEANUP_COLLECTION_LOG_DELAY = TimeUnit.HOURS.toMillis(12L);
	private static final long CLEANUP_COLLECTION_LOG_PERIOD = TimeUnit.HOURS.toMillis(12L);
	private WatchSerialGetter mWatchSerialGetter;

	public OnScanCallBackResultListenerBase mOnScanCallBackResultListener = new OnScanCallBackResultListenerBase();

	/**
	 * Helper objects created in onCreate, exposed through getters and closed in onDestroy; all
	 * stay null if onCreate returned early for a missing adapter.
	 */
	private AnalyticsServer mAnalyticsServer;
	private AWSWatchGoogleAnalyticsDataSender mAWSWatchGoogleAnalyticsDataSender;
	private LocationSettings mLocationSettings;
	/**
	 * Clears the location notification posted by notifyAlertAboutPhoneAndAppSettings once every
	 * location setting is on again; registered in onCreate and removed in onDestroy.
	 */
	private final LocationSettings.IOnStateChangeListener mLocationSettingsStateChangeListener = new LocationSettings.IOnStateChangeListener() {
		@Override
		public void onSettingsStateChange(boolean allLocationSettingsEnabled) {
			if (allLocationSettingsEnabled) {
				CasioLibUtil.cancelNotifyMessage(GattClientService.this, 9);
			}
		}

	};
	private CountryJudgmentServer mCountryJudgmentServer;
	private LocationAndHeightManager mLocationAndHeightManager;
	private LocationBackground mLocationBackground;
	private GTSClock mGTSClock;
	/**
	 * Concurrent sets so listeners may register or unregister from another thread while a notify
	 * loop copies them.
	 */
	private final Set<IOnConnectionStateChangeListener> mOnConnectionStateChangeListeners;
	private final Set<IOnExtraBleEventListener> mOnExtraBleEventListeners;
	/**
	 * Tracks adapter state transitions: turning off tears connections down, reaching ON restores
	 * scanning and re-registers presence observing, and during a reboot the OFF state schedules
	 * the adapter to come back on.
	 */
	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {

		// Wait of 5000 ms between reaching STATE_OFF and switching the adapter back on during a
		// reboot.
		private static final int BLUETOOTH_ON_AT_OFF_DELAY = 5000;
		// Previous broadcast state, -1 before the first one; the OFF case uses it to tell whether
		// TURNING_OFF was already seen.
		private int mBeforeState = -1;
		private final BluetoothOnRunnable mBluetoothOnTask = new BluetoothOnRunnable();

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra gives -1, which falls to the default case and is then
			// stored as the previous state.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			Log.d(Log.Tag.BLUETOOTH, "onReceive BluetoothState state=" + getBluetoothAdapterState(state) + ", mBeforeState=" + getBluetoothAdapterState(mBeforeState) + ", sBluetoothRebootState=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			         + sBluetoothRebootState);
			switch (state) {
			case BluetoothAdapter.STATE_ON:
				// Reaching ON ends any reboot in progress, so the state returns to NONE and the
				// pending re-enable runnable is removed from the service handler.
				if (sBluetoothRebootState != BluetoothRebootState.NONE) {
					sBluetoothRebootState = BluetoothRebootState.NONE;
					mServiceHandler.removeCallbacks(mBluetoothOnTask);
				}
				// Stopping before starting re-registers presence observing from scratch against
				// the freshly enabled adapter.
				onBluetoothStateOn();
				stopObservingAllAssociations();

				startObservingAllAssociations();
				break;
			case BluetoothAdapter.STATE_OFF:
				// A normal shutdown passes through TURNING_OFF, which already ran the teardown;
				// this branch covers a jump straight from ON to OFF.
				if (mBeforeState == BluetoothAdapter.STATE_ON) {
					onBluetoothStateOff();
				}

				// Second half of a reboot: the adapter is now off, so BluetoothOnRunnable gets the
				// receiver's Context and is scheduled to switch it back on after the delay.
				if (sBluetoothRebootState == BluetoothRebootState.REBOOTING) {
					mBluetoothOnTask.setContext(context);
					schedule(SCHEDULED_TASK_KEY_REBOOT_BT, mBluetoothOnTask, BLUETOOTH_ON_AT_OFF_DELAY);
				}
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				onBluetoothStateOff();
				stopObservingAllAssociations();
				break;
			// TURNING_ON needs no action; the ON broadcast that follows does the work.
			case BluetoothAdapter.STATE_TURNING_ON:
			default:
				break;
			}
			// Stored after handling so the next broadcast can see which state preceded it.
			mBeforeState = state;
		}
	};
	private HashMap<String, Object> mExternalObjects;
	private final Set<AirDataUserInterfaceBase> mAirDataUserInterfaceSet;
	private final Set<WatchDataUserInterfaceBase> mWatchDataUserInterfaceSet;
	/**
	 * Only the switch into airplane mode acts; the "state" extra defaults to false, so leaving
	 * airplane mode or a missing extra does nothing here.
	 */
	private final BroadcastReceiver mAirPlaneModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean mIsFlightMode = intent.getBooleanExtra("state", false);
			Log.d(Log.Tag.BLUETOOTH, "onReceive AirPlane state=" + mIsFlightMode);
			if (mIsFlightMode) {
				onAirPlaneModeEnabled();
			}
		}
	};
	/**
	 * Forwards a bond change to each client whose device address equals the broadcast one, then to
	 * LocationBackground with the device's WatchInfo.
	 */
	private final BroadcastReceiver mBondStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
			// A broadcast without a device extra is dropped before any lookup.
			if (device == null) {
				Log.w(Log.Tag.BLUETOOTH, "BondStateChanged BluetoothDevice is null.");
				return;
			}
			// Missing bond extras default to BOND_NONE, so such a broadcast looks like an unpaired
			// device.
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
			String deviceAddress = device.getAddress();

			Log.d(Log.Tag.BLUETOOTH, "BondStateChanged BluetoothDevice=" + deviceAddress + ", state=" + bondStateString(prevState) + " => " + bondStateString(state)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

			// Includes disconnected clients, unlike getConnectWatchClientList.
			List<ConnectWatchClient> connectWatchClientList = getConnectWatchClientListAll();
			for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
				String connectWatchClientDeviceAddress = connectWatchClient.getDevice().getAddress();
				Log.d(Log.Tag.BLUETOOTH, "  connectWatchClientDeviceAddress=" + connectWatchClientDeviceAddress); //$NON-NLS-1$
				// compareTo equal to zero is exact, case-sensitive string equality.
				if (connectWatchClientDeviceAddress.compareTo(deviceAddress) == 0) {
					connectWatchClient.bondStateChanged(state, prevState);
				}
			}
			// getWatchInfo adds a cache entry if the device was not known yet.
			mLocationBackground.bondStateChanged(getWatchInfo(device), state, prevState);
		}
	};
	private final BroadcastReceiver mPermissionChkRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reopens the gate with the last computed reconnect list, reapplying the requested
			// mode.
			setEnabledScanConnector(true);
		}
	};
	/**
	 * Uptime in milliseconds after which auto connection is allowed; 0 allows it from the start,
	 * Long.MAX_VALUE blocks it until setEnabledAutoConnection(true).
	 */
	private long mDisableAutoConnectionTime = 0;

	/**
	 * Scan result handler: classifies the sighting as NORMAL or FINDME, finds or creates its
	 * WatchInfo, and stamps the advertise time so listeners learn about the watch.
	 */
	private final ScanConnectorBase.IScanCallback mScanCallback = new ScanConnectorBase.IScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, String deviceName, int rssi, byte[] scanRecord) {
			boolean isFindMeLink = false;
			ConnectType type = ConnectType.NORMAL;
			DeviceType deviceType = DeviceType.getDeviceType(deviceName);
			// Only part-time-link models can produce a FINDME sighting; an unrecognised name gives
			// a null type and stays NORMAL.
			if (deviceType != null && deviceType.isPartTimeLink()) {
				isFindMeLink = true;
			}

			// Raw packets are logged only while no client is connected or connecting.
			if (getConnectionState() == ConnectionState.DISCONNECTED) {
				Log.d(Log.Tag.BLUETOOTH, "onLeScan - client device=" + device + ", name=" + deviceName + ", packet=" + Arrays.toString(scanRecord)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			// Arrays.copyOf pads a record shorter than the prefix with zeros, so such a record
			// fails the comparison instead of throwing.
			if (isFindMeLink && Arrays.equals(FINDME_PACKET_PREFIX, Arrays.copyOf(scanRecord, FINDME_PACKET_PREFIX.length))) {
				type = ConnectType.FINDME;
			}
			// The listener and manufacturer data are refreshed on each sighting, so a reused cache
			// entry carries the latest advertisement.
			WatchInfo info = getWatchInfo(device, deviceName);
			info.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
			info.setManufacturerData(retrieveManufacturerSpecificData(scanRecord));

			// The advertise time update is what later triggers the advertise-state listener
			// attached just above.
			info.updateAdvertiseTime(type);
		}

	};
	/**
	 * Single callback handed to AutoScanConnector, which cannot know the client up front; each
	 * event looks up the ConnectWatchClient owning gatt.getDevice() and forwards to that client's
	 * own GATT callback. Events for devices without a client are dropped.
	 */
	private final BluetoothGattCallback mGattCallbackOnAutoConnect = new BluetoothGattCallback() {

		// Linear search under the client lock; returns null when the gatt has no device or no
		// client matches, which makes each caller skip the event.
		private BluetoothGattCallback getTargetGattCallback(BluetoothGatt gatt) {
			BluetoothGattCallback callback = null;

			// Get target ConnectWatchClient.
			ConnectWatchClient target = null;
			BluetoothDevice device = gatt.getDevice();
			if (device != null) {
				synchronized (mConnectWatchClientListLock) {
					for (ConnectWatchClient client : mConnectWatchClientList) {
						// Device equality, so the client must have been created for the same
						// BluetoothDevice address.
						if (device.equals(client.getDevice())) {
							target = client;
							break;
						}
					}
				}

				if (target != null) {
					callback = target.getGattCallback();
				}
			}

			return callback;
		}

		// Like the other overrides below, forwards the event unchanged to the owning client's
		// callback or drops it.
		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onPhyUpdate(gatt, txPhy, rxPhy, status);
			}
		}

		@Override
		public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onPhyRead(gatt, txPhy, rxPhy, status);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onConnectionStateChange(gatt, status, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onServicesDiscovered(gatt, status);
			}
		}

		// Both the byte-array form and the older characteristic-only form of the read, changed and
		// descriptor-read callbacks are forwarded, since the platform calls one or the other
		// depending on API level.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onCharacteristicRead(gatt, characteristic, value, status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onCharacteristicWrite(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onCharacteristicChanged(gatt, characteristic, value);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onCharacteristicChanged(gatt, characteristic);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onDescriptorRead(gatt, descriptor, status, value);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onDescriptorRead(gatt, descriptor, status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onDescriptorWrite(gatt, descriptor, status);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onReliableWriteCompleted(gatt, status);
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onReadRemoteRssi(gatt, rssi, status);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			BluetoothGattCallback callback = getTargetGattCallback(gatt);
			if (callback != null) {
				callback.onMtuChanged(gatt, mtu, status);
			}
		}

	};

	/**
	 * Registered in onCreate and set back to null in onDestroy; isEnableDefaultNetwork treats null
	 * as no network.
	 */
	private MyNetworkCallback mDefaultNetworkCallback;

	//Conectivity manager の default connection 有り/無しのbooleanを返すhelper method
	public boolean isEnableDefaultNetwork() {
		// False before registration or after unregistration; otherwise the outcome of the last
		// onAvailable or onLost for the default network.
		boolean ret = false;
		if (mDefaultNetworkCallback == null) {
			ret = false;
		} else {
			ret = mDefaultNetworkCallback.isAvailable();
		}
		Log.d(Log.Tag.OTHER, "isEnableDefaultNetwork() " + "mDefaultNetworkCallback=" + mDefaultNetworkCallback + ", ret=" + ret);
		return ret;
	}

	/**
	 * Keeps only a flag: false until the first onAvailable, then set by onAvailable and cleared by
	 * onLost.
	 */
	private static final class MyNetworkCallback extends android.net.ConnectivityManager.NetworkCallback {
		private boolean mIsAvailable;

		@Override
		public void onAvailable(@NonNull Network network) {
			Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback#onAvailable() network=" + network);
			mIsAvailable = true;
		}

		@Override
		public void onLost(@NonNull Network network) {
			Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback#onLost() network=" + network);
			mIsAvailable = false;
		}

		public boolean isAvailable() {
			Log.d(Log.Tag.OTHER, "GattClientService.MyNetworkCallback.isAvailable() ret=" + mIsAvailable);
			return mIsAvailable;
		}
	}

	private void registerDefaultNetworkCallback() {
		Log.d(Log.Tag.OTHER, "GattClientService.registerDefaultNetworkCallback()");
		mDefaultNetworkCallback = new MyNetworkCallback();
		ConnectivityManager cm = getSystemService(ConnectivityManager.class);
		// Callbacks arrive on mServiceHandler, so onCreate must create that handler before calling
		// this.
		cm.registerDefaultNetworkCallback(mDefaultNetworkCallback, mServiceHandler);
	}

	private void unregisterDefaultNetworkCallback() {
		Log.d(Log.Tag.OTHER, "GattClientService.unregisterDefaultNetworkCallback()");
		ConnectivityManager cm = getSystemService(ConnectivityManager.class);
		// Must pair with registerDefaultNetworkCallback; the field is nulled afterwards so
		// isEnableDefaultNetwork reports false.
		cm.unregisterNetworkCallback(mDefaultNetworkCallback);
		mDefaultNetworkCallback = null;
	}

	@SuppressWarnings("SameParameterValue")
	public static void bindService(Context context, ServiceConnection serviceConnection) {
		// BIND_AUTO_CREATE creates the service if needed; the boolean result is only logged, so a
		// failed bind shows up only in the log.
		boolean res = context.bindService(new Intent(context, GattClientService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		Log.d(Log.Tag.OTHER, "GattClientService.bindService() bindService()=" + res);
	}

	private void stopService() {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.stopService()");
		// Ends the started state; while clients are still bound the service keeps running until
		// they unbind.
		stopService(new Intent(this, GattClientService.class));
	}

	private enum BluetoothRebootState {
		NONE,
		REBOOTING
	}

	/**
	 * Verdict of getConnectingContinueResultForRestrictMultiConnection: proceed fully, proceed
	 * only for the time adjustment, or abort.
	 */
	enum ConnectingContinueResult {
		CONTINUE,
		ONLY_TIME_ADJUST,
		FAILED
	}

	public void notifyLocationBackgroundStateUpdated() {}

	/**
	 * Only sets up collections and scan defaults; objects that need a Context, such as the
	 * adapter, handlers and connector, are created in onCreate. The scan gate starts open with
	 * RECONNECT requested.
	 */
	public GattClientService() {
		mConnectWatchClientList = new CopyOnWriteArrayList<>();
		mConnectWatchClientListLock = new Object();
		mNotConnectedAfterBootCompletedDevices = new HashSet<>();
		mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;
		mRequestingScanConnectorReconnectDevice = null;
		mEnabledScanConnectorOnInternal = true;
		mEnableReconnectDeviceList = null;
		mIsEnabledWaitForConnection = false;

		mIsBackgroundScanTimeout = false;
		mIsNeedCannotConnectBackgroundNotification = false;

		mIsEnabledDataTransmitOnConnection = false;

		mWatchInfoListLock = new Object();
		mWatchInfoList = new ArrayList<WatchInfo>();

		mExternalObjects = new HashMap<String, Object>();

		mAirDataUserInterfaceSet = Collections.newSetFromMap(new ConcurrentHashMap<AirDataUserInterfaceBase, Boolean>());
		mWatchDataUserInterfaceSet = Collections.newSetFromMap(new ConcurrentHashMap<WatchDataUserInterfaceBase, Boolean>());

		mOnConnectionStateChangeListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOnConnectionStateChangeListener, Boolean>());
		mOnExtraBleEventListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOnExtraBleEventListener, Boolean>());
	}

	boolean isBluetoothAdapterEnabled(BluetoothAdapter adapter) {
		// Reboot state wins over the adapter: during REBOOTING this reports false even while the
		// adapter itself still says enabled.
		if (sBluetoothRebootState != BluetoothRebootState.NONE) {
			return false;
		}

		// A null adapter, as on a device without Bluetooth, also counts as disabled.
		if (adapter == null) {
			return false;
		}

		return adapter.isEnabled();
	}

	/**
	 * From API 33 apps cannot switch the adapter off, so this returns false and
	 * requestResetBluetooth leaves the reboot state at NONE.
	 */
	private boolean disableBluetoothAdapter() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return false;
		} else {
			return disableBluetoothAdapterBefore32();
		}
	}

	private boolean disableBluetoothAdapterBefore32() {
		// On API 31 and 32 the BLUETOOTH_CONNECT runtime permission is needed for disable; older
		// versions need no runtime check here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			return false;
		} else {
			return mBluetoothAdapter.disable();
		}
	}

	/**
	 * Find-or-add keyed by WatchInfo equality: a probe object is built and looked up; on a miss
	 * the probe itself is cached and returned, on a hit the cached object is returned with its
	 * device name refreshed when a different non-null name is given. A null name never overwrites
	 * a stored one.
	 */
	private WatchInfo getWatchInfo(BluetoothDevice device, String deviceName) {
		synchronized (mWatchInfoListLock) {
			WatchInfo wInfo = new WatchInfo(device, deviceName);
			int index = mWatchInfoList.indexOf(wInfo);
			if (index < 0) {
				mWatchInfoList.add(wInfo);
				return wInfo;
			} else {
				WatchInfo wBefore = mWatchInfoList.get(index);
				if (deviceName != null && !deviceName.equals(wBefore.getDeviceName())) {
					Log.d(Log.Tag.BLUETOOTH, "WatchInfo replace deviceName. before=" + wBefore.getDeviceName() + ", after=" + deviceName);
					wBefore.setDeviceName(deviceName);
				}
				return wBefore;
			}
		}
	}

	/**
	 * @return もっとも接続順が新しいデバイス
	 */
	private BluetoothDevice getTopConnectedOrderDevice() {
		// Picks the cached watch with the highest connectedOrder after refreshing the cache; ties
		// keep the earlier list entry and an empty cache gives null.
		synchronized (mWatchInfoListLock) {
			WatchInfo topConnectedOrderWatchInfo = null;
			List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
			for (WatchInfo info : watchInfoList) {
				if (topConnectedOrderWatchInfo == null) {
					topConnectedOrderWatchInfo = info;
				} else if (topConnectedOrderWatchInfo.getConnectedOrder() < info.getConnectedOrder()) {
					topConnectedOrderWatchInfo = info;
				}
			}

			BluetoothDevice topConnectedOrderDevice = null;
			if (topConnectedOrderWatchInfo != null) {
				topConnectedOrderDevice = topConnectedOrderWatchInfo.getDevice();
			}
			return topConnectedOrderDevice;
		}
	}

	public boolean hasPairingPairedWatch() {
		synchronized (mWatchInfoListLock) {
			// Reads the database, not the cache, so unpaired advertising watches do not count.
			CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
			List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();
			boolean result = !watchInfoList.isEmpty();

			return result;
		}
	}

	/**
	 * Walks the database-paired watches; an empty list gives true. getConnectWatchClient creates a
	 * client for a paired watch that has none, so this check can grow the client list.
	 */
	boolean isConnectedAllPairedWatch() {
		synchronized (mWatchInfoListLock) {
			CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
			List<WatchInfo> watchInfoList = dbHelper.getPairedWatchInfoList();
			boolean result = true;
			for (WatchInfo watchInfo : watchInfoList) {
				ConnectWatchClient connectWatchClient = getConnectWatchClient(watchInfo.getDevice());
				ConnectionState connectionState = connectWatchClient.getConnectionState();
				if (connectionState != ConnectionState.CONNECTED) {
					result = false;
					break;
				}
			}

			return result;
		}
	}

	void updateWatchInfoConnectedTime(WatchInfo wInfo, int mWfsBlefKindsOfConnection) {
		synchronized (mWatchInfoListLock) {
			// The time comes from TimeCorrectInfo rather than the system clock.
			wInfo.setConnectedTime(TimeCorrectInfo.getInstance().currentTimeMillis());

			// Connection kinds 3, -3 and -1 only save the connected time; the order is left as it
			// was.
			if (mWfsBlefKindsOfConnection == 3 //
			    || mWfsBlefKindsOfConnection == -3 //
			    || mWfsBlefKindsOfConnection == -1) {
				updateWatchInfo(wInfo);
				return;
			}

			// For other kinds wInfo gets one more than the highest order of the other cached
			// watches, then the other connected watches are renumbered above it in their old
			// relative order. Example: A order 0 not connected, B order 2 connected; the loop
			// gives maxOrder 3, wInfo gets 3, B gets 4 and stays the top-order device.
			int i = 0;
			int maxOrder = 0;
			for (WatchInfo systemInfo : mWatchInfoList) {
				if (systemInfo.equals(wInfo)) {
					continue;
				}
				// With no other cached watches maxOrder stays 0.
				if (maxOrder <= systemInfo.getConnectedOrder()) {
					maxOrder = systemInfo.getConnectedOrder() + 1;
				}
			}
			wInfo.setConnectedOrder(maxOrder);

			List<WatchInfo> otherConnectWatchInfoList = new ArrayList<>();
			List<ConnectWatchClient> connectWatchClientList = getConnectWatchClientList();
			for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
				ConnectionState connectionState = connectWatchClient.getConnectionState();
				// Only connected watches other than wInfo are renumbered; disconnected ones keep
				// their order.
				if (connectionState == ConnectionState.CONNECTED && !connectWatchClient.getDevice().equals(wInfo.getDevice())) {
					otherConnectWatchInfoList.add(getWatchInfo(connectWatchClient.getDevice()));
				}
			}
			// Ascending order, so the renumbering keeps which of the other connected watches was
			// newer.
			Collections.sort(otherConnectWatchInfoList, new Comparator<WatchInfo>() {
				@Override
				public int compare(WatchInfo a, WatchInfo b) {
					return a.getConnectedOrder() - b.getConnectedOrder();
				}
			});
			for (i = 0; i < otherConnectWatchInfoList.size(); ++i) {
				WatchInfo otherInfo = otherConnectWatchInfoList.get(i);
				otherInfo.setConnectedOrder(maxOrder + 1 + i);
				updateWatchInfo(otherInfo);
			}

			// wInfo is saved last, after the others have been given their new orders.
			updateWatchInfo(wInfo);
		}
	}

	/**
	 * Puts wInfo above every other cached watch without renumbering them, then re-evaluates the
	 * scan connector outside the lock, since the top-order device gets reconnect priority there.
	 */
	public void setWatchInfoConnectedOrderToLatest(WatchInfo wInfo) {
		synchronized (mWatchInfoListLock) {
			int maxOrder = 0;
			for (WatchInfo systemInfo : mWatchInfoList) {
				if (systemInfo.equals(wInfo)) {
					continue;
				}
				if (maxOrder <= systemInfo.getConnectedOrder()) {
					maxOrder = systemInfo.getConnectedOrder() + 1;
				}
			}
			wInfo.setConnectedOrder(maxOrder);
			updateWatchInfo(wInfo);
		}

		updateEnabledScanConnectorForCurrentConnection();
	}

	private void updateWatchInfoName(WatchInfo info) {
		synchronized (mWatchInfoListLock) {
			String targetDeviceName = info.getDeviceName();
			// 機種に応じて端末名を変更
			DeviceType deviceType = DeviceType.getDeviceType(targetDeviceName);

			// Paired watches keep their stored name, and a name with no known DeviceType is left
			// alone.
			if (info.isPaired() || deviceType == null) {
				return;
			}

			if (!deviceType.isLimitedWatchName()) {
				// 1から数値を繰り上げながら同一デバイス名を検索
				for (int i = 1;; ++i) {
					// Tries the device name as is, then "(2)", "(3)" and so on against the names
					// of paired cached watches. Example: if "W" and "W(2)" are taken, the new
					// watch becomes "W(3)". The loop ends because the cache is finite.
					String checkedDeviceName = targetDeviceName;
					if (i > 1) {
						checkedDeviceName += "(" + i + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					boolean hasDeviceName = false;
					for (WatchInfo dbInfo : mWatchInfoList) {
						// Only paired entries reserve a name; an unpaired watch's current name can
						// be reused.
						if (!dbInfo.isPaired()) {
							continue;
						}

						if (checkedDeviceName.equals(dbInfo.getName())) {
							hasDeviceName = true;
							break;
						}
					}
					if (!hasDeviceName) {
						info.setName(checkedDeviceName);
						break;
					}
				}
			} else {
				// Models with a name length limit use the truncating scheme, starting from the
				// watch's current name rather than its device name.
				info.setName(updateLimitedWatchName(deviceType, info.getName()));
			}
		}
	}

	/**
	 * 機種によってデバイス名に文字数制限がある場合の名前重複チェック
	 *
	 * @param deviceType DeviceType
	 * @param deviceName 既存デバイス名
	 * @return 重複チェック後の名前
	 */
	private String updateLimitedWatchName(DeviceType deviceType, String deviceName) {
		// Same idea with a length cap: the first candidate is the name itself, later ones cut it
		// to the limit minus 2 and append "_2" up to "_8"; "_9" is returned without checking, so
		// the loop ends by the ninth try. Example: limit 10 and "ABCDEFGHIJ" already used give
		// "ABCDEFGH_2".
		if (deviceName == null) {
			return null;
		}

		// Two characters are reserved for the "_n" suffix so a suffixed name stays within the
		// limit.
		int restrictLength = CasioLibUtil.getLimitedWatchNameLength(deviceType) - 2;
		String duplicatableName = deviceName;
		if (deviceName.length() > restrictLength) {
			duplicatableName = deviceName.substring(0, restrictLength);
		}

		// 1から9まで数値を繰り上げながら同一デバイス名を検索 (9は重複チェックせずに採用)
		synchronized (mWatchInfoListLock) {
			for (int i = 1;; ++i) {
				String checkedDeviceName;
				if (i > 1) {
					checkedDeviceName = duplicatableName + "_" + i; //$NON-NLS-1$
				} else {
					checkedDeviceName = deviceName;
				}
				// The ninth candidate is accepted even if a paired watch already uses it.
				if (i >= 9) {
					return checkedDeviceName;
				}
				boolean hasDeviceName = false;
				for (WatchInfo dbInfo : mWatchInfoList) {
					if (!dbInfo.isPaired()) {
						continue;
					}

					if (checkedDeviceName.equals(dbInfo.getName())) {
						hasDeviceName = true;
						break;
					}
				}
				if (!hasDeviceName) {
					return checkedDeviceName;
				}
			}
		}
	}

	/**
	 * Order matters: the name is settled before the insert so the stored row carries it, and the
	 * cache is reloaded afterwards so it reflects the database. The insert result is recorded on
	 * the WatchInfo.
	 */
	public void saveWatchInfo(WatchInfo wInfo) {
		CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
		updateWatchInfoName(wInfo);
		wInfo.setIsSuccessDBInsert(dbHelper.insertOrUpdatePairedWatchInfo(wInfo));
		getAndUpdateWatchInfoList();
	}

	public void updateWatchInfo(WatchInfo wInfo) {
		// Unpaired watches live only in the cache and are not written to the database.
		if (wInfo.isPaired()) {
			saveWatchInfo(wInfo);
		}
	}

	public void deleteWatchInfo(BluetoothDevice device) {
		// Resolves the device to its cached WatchInfo, creating one if needed, before deleting.
		deleteWatchInfo(getWatchInfo(device));
	}

	/**
	 * Removes the watch everywhere: database rows, cache entry, pending reconnect, reconnect list
	 * entry, boot block, and on API 31+ companion presence observing and the association.
	 * mScanConnector must already exist, so this cannot run before onCreate.
	 */
	public void deleteWatchInfo(WatchInfo wInfo) {
		synchronized (mWatchInfoListLock) {
			CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
			dbHelper.deletePairedWatch(wInfo);
			dbHelper.deleteLastAdjustmentTime(wInfo);
			mWatchInfoList.remove(wInfo);

			// Stops the connector from reconnecting to the removed watch.
			mScanConnector.cancelReconnect(wInfo.getDevice());

			if (mEnableReconnectDeviceList != null) {
				mEnableReconnectDeviceList.remove(wInfo.getDevice());
			}

			// If this was the last blocked device, the connector is reloaded there and may switch
			// to auto-connect.
			removeNotConnectedAfterBootCompletedDevice(wInfo.getDevice());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
				String deleteObservingAddress = wInfo.getDevice().getAddress();
				try {
					// A watch that was never associated throws DeviceNotAssociatedException here;
					// it is logged and the removal continues.
					deviceManager.stopObservingDevicePresence(deleteObservingAddress);
					Log.d(Log.Tag.BLUETOOTH, "stopObservingDevicePresence address : " + deleteObservingAddress); //$NON-NLS-1$
				} catch (DeviceNotAssociatedException e) {
					Log.e(Log.Tag.BLUETOOTH, "GattClientService#deleteWatchInfo() error : " + e); //$NON-NLS-1$
				}
				// API 33+ disassociates by association id, matching the MAC case-insensitively and
				// stopping at the first match; API 31 and 32 pass the address string.
				if (Build.VERSION.SDK_INT >= 33) {
					List<AssociationInfo> associations = deviceManager.getMyAssociations();
					for (AssociationInfo info : associations) {
						MacAddress macAddress = info.getDeviceMacAddress();
						if (macAddress == null) {
							continue;
						}
						if (deleteObservingAddress.toUpperCase().equals(macAddress.toString().toUpperCase())) {
							deviceManager.disassociate(info.getId());
							break;
						}
					}
				} else {
					deviceManager.disassociate(deleteObservingAddress);
				}
			}
		}
	}

	/**
	 * Rebuilds the connector when the auto-connect choice may have changed. The old connector is
	 * stopped, its mode and reconnect list are carried over, and the new one resumes them. The
	 * first call finds no connector and starts the new one in STOP. mCallScanConnectHandler must
	 * exist, so onCreate creates the handlers first.
	 */
	public void reloadScanConnector() {
		Log.d(Log.Tag.BLUETOOTH, "called public scan api. reloadScanConnector()"); //$NON-NLS-1$

		ScanConnectorBase.Mode oldMode = ScanConnectorBase.Mode.STOP;
		List<BluetoothDevice> oldEnableReconnectDeviceList = null;
		if (mScanConnector != null) {
			oldMode = mScanConnector.getMode();
			oldEnableReconnectDeviceList = mScanConnector.getReconnectDeviceList();
			mScanConnector.setMode(ScanConnectorBase.Mode.STOP, mEnableReconnectDeviceList);
		}

		// Auto-connect needs both the user preference and isEnableUseConnectAuto; during a boot or
		// airplane-mode block the manual connector is used.
		if (CasioLibPrefs.isUseAutoConnect(this) && isEnableUseConnectAuto()) {
			mScanConnector = new AutoScanConnector(this, mScanCallback, mCallScanConnectHandler, mGattCallbackOnAutoConnect);
		} else {
			mScanConnector = new ManualScanConnector(this, mScanCallback, mCallScanConnectHandler);
		}

		mScanConnector.setMode(oldMode, oldEnableReconnectDeviceList);
	}

	/**
	 * Public request: recorded in any case and applied at once only when the internal gate is
	 * open; otherwise setEnabledScanConnector applies it when the gate reopens. It also drops any
	 * single-device reconnect request.
	 */
	public void setScanConnectorMode(ScanConnectorBase.Mode mode) {
		Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorMode() mode=" + mode + ", enabledInternal=" + mEnabledScanConnectorOnInternal + ", enableReconnectDeviceList=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		         + mEnableReconnectDeviceList);
		mRequestingScanConnectorMode = mode;
		mRequestingScanConnectorReconnectDevice = null;
		if (mEnabledScanConnectorOnInternal) {
			mScanConnector.setMode(mode, mEnableReconnectDeviceList);
		}
	}

	/**
	 * Reconnect aimed at one device; the device is remembered so reopening the gate targets it
	 * instead of the computed list.
	 */
	public void setScanConnectorReconnectMode(BluetoothDevice device) {
		Log.d(Log.Tag.BLUETOOTH, "called public scan api. setScanConnectorReconnectMode() " + "device=" + device + ", enabledInternal=" + mEnabledScanConnectorOnInternal + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		         + "enableReconnectDeviceList=" + mEnableReconnectDeviceList); //$NON-NLS-1$
		mRequestingScanConnectorMode = ScanConnectorBase.Mode.RECONNECT;
		mRequestingScanConnectorReconnectDevice = device;
		if (mEnabledScanConnectorOnInternal) {
			List<BluetoothDevice> reconnectDeviceList = new ArrayList<BluetoothDevice>();
			reconnectDeviceList.add(device);
			mScanConnector.setMode(ScanConnectorBase.Mode.RECONNECT, reconnectDeviceList);
		}
	}

	private void setEnabledScanConnector(boolean enable) {
		setEnabledScanConnector(enable, mEnableReconnectDeviceList);
	}

	/**
	 * Stores the gate and list, then pushes a mode: when open, the requested mode with the single
	 * requested device if set, else with the given list; when closed, STOP. This is the only place
	 * the gate field changes.
	 */
	private void setEnabledScanConnector(boolean enable, List<BluetoothDevice> aEnableReconnectDeviceList) {
		Log.d(Log.Tag.BLUETOOTH, "called private scan api. setEnabledScanConnector() " + "requestingMode=" + mRequestingScanConnectorMode + ", requestingDevice=" + mRequestingScanConnectorReconnectDevice //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		         + ", enable=" + enable + ", enableReconnectDeviceList=" + aEnableReconnectDeviceList); //$NON-NLS-1$
		mEnabledScanConnectorOnInternal = enable;
		mEnableReconnectDeviceList = aEnableReconnectDeviceList;

		if (mEnabledScanConnectorOnInternal) {
			if (mRequestingScanConnectorReconnectDevice == null) {
				mScanConnector.setMode(mRequestingScanConnectorMode, aEnableReconnectDeviceList);
			} else {
				List<BluetoothDevice> reconnectDeviceList = new ArrayList<BluetoothDevice>();
				reconnectDeviceList.add(mRequestingScanConnectorReconnectDevice);
				mScanConnector.setMode(mRequestingScanConnectorMode, reconnectDeviceList);
			}
		} else {
			mScanConnector.setMode(ScanConnectorBase.Mode.STOP, mEnableReconnectDeviceList);
		}
	}

	/**
	 * Scan policy, run from onConnectionStateChange, onCreate and the scheduled recheck. A client
	 * still CONNECTING closes the gate. Without restricted multi-connection the gate opens with no
	 * list. With it, a reconnect list is built from paired, unconnected watches and a recheck is
	 * scheduled for always-connect watches not yet due.
	 */
	public void updateEnabledScanConnectorForCurrentConnection() {
		boolean isReconnecting = false, isCreatedPartTimeLink = false, isRestrictMultiConnection = CasioLibPrefs.isRestrictMultiConnection(this);

		List<ConnectWatchClient> connectWatchClientList = getConnectWatchClientList();
		for (ConnectWatchClient connectWatchClient : connectWatchClientList) {
			ConnectionState connectionState = connectWatchClient.getConnectionState();
			if (connectionState == ConnectWatchClient.ConnectionState.CONNECTING) {
				isReconnecting = true;
			}
			// isCreatedPartTimeLink turns true when a connected client's model is not an
			// always-connect part-time-link model.
			if (connectionState == ConnectWatchClient.ConnectionState.CONNECTED && !connectWatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
				isCreatedPartTimeLink = true;
			}
		}

		Log.d(Log.Tag.BLUETOOTH, "GattClientService updateEnabledScanConnectorForCurrentConnection() isRestrictMultiConnection=" + isRestrictMultiConnection + ", hasConnectingModel=" + isReconnecting //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		         + ", hasConnectedPartTimeModel=" + isCreatedPartTimeLink); //$NON-NLS-1$

		// The previous recheck is dropped so only one scheduled in this pass, if any, remains.
		cancel(SCHEDULED_TASK_KEY_RESET_UPDATE_ENABLED_SCAN_CONNECTOR);
		if (isReconnecting) {
			setEnabledScanConnector(false);
			return;
		} else if (isRestrictMultiConnection) {
			// The top-order device is always offered for reconnection when it is paired and
			// unconnected.
			BluetoothDevice firstOrderDevice = getTopConnectedOrderDevice();
			List<BluetoothDevice> reconnectDeviceList = new ArrayList<BluetoothDevice>();
			long minDisableTime = -1;
			List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
			for (WatchInfo info : watchInfoList) {
				BluetoothDevice device = info.getDevice();
				if (info.isPaired() && !isConnected(device)) {
					boolean isAlwaysConnectModel = info.getDeviceType().isPartTimeLinkAndAlwaysConnect();
					boolean isOver24HourFromLastTimeUpdated = isOver24HourFromLastTimeUpdated(info);
					Log.d(Log.Tag.OTHER, "updateEnabledScanConnectorForCurrentConnection() isAlwaysConnectModel=" + isAlwaysConnectModel + ", isOver24HourFromLastTimeUpdated=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					         + isOver24HourFromLastTimeUpdated + ", topConnectedOrderDevice=" + firstOrderDevice); //$NON-NLS-1$
					if (device.equals(firstOrderDevice)) {
						reconnectDeviceList.add(device);
					} else if (isAlwaysConnectModel && isOver24HourFromLastTimeUpdated || !isAlwaysConnectModel && !isCreatedPartTimeLink) {
						reconnectDeviceList.add(device);
					} else if (isAlwaysConnectModel) {
						// An always-connect model not yet due gets a recheck at the moment it
						// becomes due instead of a reconnect.
						minDisableTime = resetUpdateEnabledScanConnectorForCurrentConnectionTask(info, minDisableTime);
					}
				}
			}
			setEnabledScanConnector(true, reconnectDeviceList);
		} else {
			setEnabledScanConnector(true, null);
		}
	}

	/**
	 * Example: last time set 25 hours ago gives true, 20 hours ago gives false.
	 */
	private static boolean isOver24HourFromLastTimeUpdated(WatchInfo info) {
		long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
		long lastUpdateTime = info.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST);
		long ellapsedTime = currentTime - lastUpdateTime;

		return ellapsedTime >= ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL;
	}

	/**
	 * Schedules a recheck for when this watch's last time set turns 24 hours old, keeping only the
	 * soonest across the loop. Example: set 20 hours ago gives 4 hours; if that beats the current
	 * minimum, the recheck fires after 4 hours 10 seconds. A non-positive wait schedules nothing.
	 * Returns the minimum for the next watch.
	 */
	private long resetUpdateEnabledScanConnectorForCurrentConnectionTask(WatchInfo info, long minDisableTime) {
		long currentTime = TimeCorrectInfo.getInstance().currentTimeMillis();
		long lastUpdateTime = info.getTime(WatchInfo.TimeDataType.SET_TIME_LATEST);
		long ellapsedTime = currentTime - lastUpdateTime;
		long disableTime = ALWAYS_CONNECT_MODEL_AUTO_TIME_CONNECT_INTERVAL - ellapsedTime;

		Log.d(Log.Tag.BLUETOOTH, "GattClientService resetUpdateEnabledScanConnectorForCurrentConnectionTask() resetTime=" + minDisableTime + ", " + disableTime); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (0 < disableTime && (minDisableTime < 0 || disableTime < minDisableTime)) {
			minDisableTime = disableTime;
			cancel(SCHEDULED_TASK_KEY_RESET_UPDATE_ENABLED_SCAN_CONNECTOR);
			// The extra 10 seconds puts the recheck past the 24-hour boundary, so
			// isOver24HourFromLastTimeUpdated is already true when it runs.
			schedule(SCHEDULED_TASK_KEY_RESET_UPDATE_ENABLED_SCAN_CONNECTOR, new Runnable() {

				@Override
				public void run() {
					updateEnabledScanConnectorForCurrentConnection();
				}
			}, disableTime + TimeUnit.SECONDS.toMillis(10L));
		}

		return minDisableTime;
	}

	/**
	 * Decides whether a connecting watch may proceed under restricted multi-connection. Without
	 * the restriction everything continues. An unpaired watch continues only when nothing is
	 * connected. A paired always-connect watch continues if it is the top-order device; otherwise
	 * kind 11 fails and other kinds allow only the time adjustment. Any other model fails while a
	 * non-always-connect watch is connected, continues with only always-connect watches connected
	 * when its kind is 2, 3 or 4, and continues when nothing is connected.
	 */
	ConnectingContinueResult getConnectingContinueResultForRestrictMultiConnection(ConnectWatchClient connectWatchClient, int kindsOfConnection) {
		boolean isRestrictMultiConnection = CasioLibPrefs.isRestrictMultiConnection(this);
		Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() device=" + connectWatchClient.getDevice() + ", kindsOfConnection=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		         + kindsOfConnection + ", isRestrictMultiConnection=" + isRestrictMultiConnection); //$NON-NLS-1$
		if (!isRestrictMultiConnection) {
			return ConnectingContinueResult.CONTINUE;
		}

		boolean hasConnectedAlwaysConnectModel = false;
		boolean hasConnectedPartTimeModel = false;
		List<ConnectWatchClient> connectWatchClientList = getConnectWatchClientList();
		for (ConnectWatchClient otherConnectWatchClient : connectWatchClientList) {
			ConnectionState connectionState = otherConnectWatchClient.getConnectionState();
			if (connectionState == ConnectWatchClient.ConnectionState.CONNECTED) {
				if (otherConnectWatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
					hasConnectedAlwaysConnectModel = true;
				} else {
					hasConnectedPartTimeModel = true;
				}
			}
		}

		WatchInfo info = getWatchInfo(connectWatchClient.getDevice());
		// Pairing attempts are refused while any watch is connected.
		if (!info.isPaired()) {
			if (!hasConnectedAlwaysConnectModel && !hasConnectedPartTimeModel) {
				return ConnectingContinueResult.CONTINUE;
			} else {
				return ConnectingContinueResult.FAILED;
			}
		}

		boolean isAlwaysConnectModel = connectWatchClient.getDeviceType().isPartTimeLinkAndAlwaysConnect();
		BluetoothDevice firstOrderDevice = getTopConnectedOrderDevice();

		Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() isAlwaysConnectModel=" + isAlwaysConnectModel + ", hasConnectedAlwaysConnectModel=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		         + hasConnectedAlwaysConnectModel + ", hasConnectedPartTimeModel=" + hasConnectedPartTimeModel + ", topConnectedOrderDevice=" + firstOrderDevice); //$NON-NLS-1$ //$NON-NLS-2$

		ConnectingContinueResult result;
		if (isAlwaysConnectModel) {
			if (connectWatchClient.getDevice().equals(firstOrderDevice)) {
				result = ConnectingContinueResult.CONTINUE;
			} else {
				if (kindsOfConnection == 11) {
					result = ConnectingContinueResult.FAILED;
				} else {
					result = ConnectingContinueResult.ONLY_TIME_ADJUST;
				}
			}
		} else {
			if (hasConnectedPartTimeModel) {
				result = ConnectingContinueResult.FAILED;
			} else {
				if (hasConnectedAlwaysConnectModel) {
					if (kindsOfConnection == 3 //
					    || kindsOfConnection == 4 //
					    || kindsOfConnection == 2) {
						result = ConnectingContinueResult.CONTINUE;
					} else {
						result = ConnectingContinueResult.FAILED;
					}
				} else {
					result = ConnectingContinueResult.CONTINUE;
				}
			}
		}
		Log.d(Log.Tag.BLUETOOTH, "GattClientService getConnectingContinueResultForRestrictMultiConnection() ret=" + result); //$NON-NLS-1$
		return result;
	}

	void restartScanIfNeeded() {
		Log.d(Log.Tag.BLUETOOTH, "called private scan api. restartScanIfNeeded()"); //$NON-NLS-1$
		// Delegates to the connector, so it needs onCreate to have created one.
		mScanConnector.restartScanIfNeeded();
	}

	BluetoothGatt getBluetoothGattFromScanConnector(BluetoothDevice device) {
		// Hands out the GATT connection the current connector provides for the device; what it
		// returns depends on whether the auto or manual connector is active.
		return mScanConnector.getNewConnection(device);
	}

	public void addOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
		mOnConnectionStateChangeListeners.add(listener);
	}

	public void removeOnConnectionStateChangeListener(IOnConnectionStateChangeListener listener) {
		mOnConnectionStateChangeListeners.remove(listener);
	}

	private void notifyOnBluetoothStateChange(int state) {
		// Iterates a copy so listeners may add or remove themselves during the callback.
		List<IOnConnectionStateChangeListener> connectionStateChangeListeners = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
		for (IOnConnectionStateChangeListener listener : connectionStateChangeListeners) {
			listener.onBluetoothStateChange(state);
		}
	}

	/**
	 * Throttle for reopening the scanner on STATE_ON. A call more than 7000 ms after the previous
	 * one resets the counter; closer calls count up and fail once the counter is above 2. Each
	 * call moves the last-call time, so the window slides. Example: calls at 0, 1, 2, 3 and 4
	 * seconds give true, true, true, true, false; a call at 12 seconds gives true again.
	 */
	private boolean isBluetoothSafe() {
		long time = System.currentTimeMillis();
		if (time - bluetoothSafeLastCallTime > bluetoothSafeIntervalTime) {
			bluetoothSafeCallCounter = 0;
			bluetoothSafeLastCallTime = time;
			return true;
		} else {
			bluetoothSafeLastCallTime = time;
			if (bluetoothSafeCallCounter > bluetoothSafeMaxConter) {
				return false;
			}
			bluetoothSafeCallCounter++;
			return true;
		}

	}

	public void addOnExtraBleEventListener(IOnExtraBleEventListener listener) {
		mOnExtraBleEventListeners.add(listener);
	}

	public void removeOnExtraBleEventListener(IOnExtraBleEventListener listener) {
		mOnExtraBleEventListeners.remove(listener);
	}

	/**
	 * Live-check handshake. If the config saves received watch data, listeners get true at once.
	 * Otherwise a 1000 ms timeout reporting false is armed before the listeners are asked, so an
	 * answer through notifyOnSetLiveCheckResult, even a synchronous one, cancels it.
	 */
	void notifyOnLiveCheckRequest() {
		boolean useSaveReceivedWatchData = CasioLib.getInstance().getConfig().mSaveReceivedWatchData;
		Log.d(Log.Tag.OTHER, "GattClientService notifyOnLiveCheckRequest() " //$NON-NLS-1$
		         + "useSaveReceivedWatchData=" + useSaveReceivedWatchData); //$NON-NLS-1$
		if (useSaveReceivedWatchData) {
			List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
			for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
				listener.onSetLiveCheckResult(true);
			}
		} else {
			schedule(SCHEDULED_TASK_KEY_LIVE_CHECK_TIMEOUT, new Runnable() {

				@Override
				public void run() {
					notifyOnSetLiveCheckResult(false);
				}
			}, 1000L);
			List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
			for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
				listener.onLiveCheckRequest();
			}
		}
	}

	/**
	 * Cancels the pending live-check timeout, then reports; the timeout itself arrives here with
	 * false.
	 */
	public void notifyOnSetLiveCheckResult(boolean isLive) {
		Log.d(Log.Tag.OTHER, "GattClientService notifyOnSetLiveCheckResult() " + "alive=" + isLive); //$NON-NLS-1$ //$NON-NLS-2$
		cancel(SCHEDULED_TASK_KEY_LIVE_CHECK_TIMEOUT);
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onSetLiveCheckResult(isLive);
		}
	}

	public void notifyOnUpdateTimeConnectionLogHistory(BluetoothDevice device, List<Calendar> connectionTimeLogHistory, int kindsOfConnection, boolean success) {
		// Fan-out over a snapshot of the BLE event listeners; the notify methods that follow use
		// the same pattern.
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onUpdateTimeConnectionLogHistory(device, connectionTimeLogHistory, kindsOfConnection, success);
		}
	}

	void notifyOnFixedKindsOfConnection(BluetoothDevice device, Calendar connectionTime, int kindsOfConnection, boolean success) {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onFixedKindsOfConnection(device, connectionTime, kindsOfConnection, success);
		}
	}

	public void notifyOnGtsUpdated(boolean success) {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onGtsUpdated(success);
		}
	}

	public void notifyOnAppTimeZoneChanged(IOnExtraBleEventListener.ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onAppTimeZoneChanged(changeTimeZoneType, cityInfo);
		}
	}

	public void notifyOnScheduleTimerScheduleUpdated(BluetoothDevice device, boolean success) {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onScheduleTimerScheduleUpdated(device, success);
		}
	}

	public void notifyOnNotificationChanged() {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onNotificationChanged();
		}
	}

	public void notifyOnSynchronousBuzzerStateChanged(BluetoothDevice device, boolean success, byte buzzerState) {
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onSynchronousBuzzerStateChanged(device, success, buzzerState);
		}
	}

	public void notifyOnScanCallBackFailed() {
		// Scan failures go to the connection listeners, not the BLE event set.
		List<IOnConnectionStateChangeListener> connectListeners = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
		for (IOnConnectionStateChangeListener listener : connectListeners) {
			listener.onScanCallBackFailed();
		}
	}

	/**
	 * Same handshake as the live check: a 3000 ms timeout delivers time 0 and an empty list unless
	 * notifyOnSetRewriteStepCountData answers first.
	 */
	void notifyOnRewriteStepCountDataRequest() {
		Log.d(Log.Tag.OTHER, "GattClientService notifyOnRewriteStepCountDataRequest()"); //$NON-NLS-1$
		schedule(SCHEDULED_TASK_KEY_REWRITE_STEP_COUNT_DATA_REQUEST_TIMEOUT, new Runnable() {

			@Override
			public void run() {
				notifyOnSetRewriteStepCountData(0L, Collections.emptyList());
			}
		}, 3000);
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onRewriteStepCountDataRequest();
		}
	}

	public void notifyOnSetRewriteStepCountData(long time, List<Integer> stepCountData) {
		Log.d(Log.Tag.OTHER, "GattClientService notifyOnSetRewriteStepCountData() " + "stepCountData=" + stepCountData); //$NON-NLS-1$ //$NON-NLS-2$
		// Cancelling first means the fallback empty result is not delivered after a real one.
		cancel(SCHEDULED_TASK_KEY_REWRITE_STEP_COUNT_DATA_REQUEST_TIMEOUT);
		List<IOnExtraBleEventListener> extraWatchEventListeners = new ArrayList<IOnExtraBleEventListener>(mOnExtraBleEventListeners);
		for (IOnExtraBleEventListener listener : extraWatchEventListeners) {
			listener.onSetRewriteStepCountData(time, stepCountData);
		}
	}

	public void notifyOnFinishedReadAirVersion(boolean success) {
		List<IOnConnectionStateChangeListener> connectListeners = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
		for (IOnConnectionStateChangeListener listener : connectListeners) {
			listener.onFinishedReadAirVersion(success);
		}
	}

	/**
	 * Entry point for client connection changes. SD-card logging starts on CONNECTING and stops on
	 * any other state; the scan connector is re-evaluated on each change; listeners are told, and
	 * a DISCONNECTED client is removed, only when callbacks are enabled for this change.
	 */
	void onConnectionStateChange(BluetoothDevice device, int status, ConnectionState connectState, //
	                             boolean isEnableCallbackMechanismOnConnectionState, int kindsOfConnection, boolean isNewConnect, boolean isDisconnectedForUpdateWatchSoft, //
	                             String connectedMessage, boolean isEnabledWaitForConnection) {

		Log.d(Log.Tag.BLUETOOTH, "GattClientService onConnectionStateChange " + "device=" + device + ", connectState=" + connectState + ", kinds=" + kindsOfConnection //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		         + ", notify=" + isEnableCallbackMechanismOnConnectionState + ", updateWatchSoft=" + isDisconnectedForUpdateWatchSoft); //$NON-NLS-1$ //$NON-NLS-2$

		final boolean usingSDCard = CasioLib.getInstance().getConfig().mOutputSdcardConnectionLog;
		// Both the config switch and the callback flag must be set; changes without callbacks
		// leave the log output alone.
		if (usingSDCard && isEnableCallbackMechanismOnConnectionState) {
			if (connectState == ConnectionState.CONNECTING) {
				Log.startSdcardOutput(GattClientService.this, "connect_"); //$NON-NLS-1$
			} else {
				Log.stopSdcardOutput(GattClientService.this);
			}
		}

		// Runs whether or not listeners are notified, so the scan gate follows every state change.
		updateEnabledScanConnectorForCurrentConnection();

		if (isEnableCallbackMechanismOnConnectionState) {
			ConnectionStateChangeArgs args = new ConnectionStateChangeArgs();
			args.mDevice = device;
			args.mStatus = status;
			args.mConnectionState = connectState;
			args.mWfsBlefKindsOfConnection = kindsOfConnection;
			args.mIsNewConnect = isNewConnect;
			args.mIsDisconnectedForUpdateWatchSoft = isDisconnectedForUpdateWatchSoft;
			args.mConnectedMessage = connectedMessage;
			args.mWaitForConnection = isEnabledWaitForConnection;

			List<IOnConnectionStateChangeListener> connectListeners = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
			for (IOnConnectionStateChangeListener listener : connectListeners) {
				listener.onConnectionStateChange(args);
			}

			// The disconnected client is closed and dropped after the listeners ran, so they can
			// still look it up during the callback.
			if (connectState == ConnectionState.DISCONNECTED) {
				removeConnectWatchClient(device);
			}
		}
	}

	private void notifyOnChangedAdvertiseState(WatchInfo info) {
		List<IOnConnectionStateChangeListener> connectListeners = new ArrayList<IOnConnectionStateChangeListener>(mOnConnectionStateChangeListeners);
		for (IOnConnectionStateChangeListener listener : connectListeners) {
			listener.onChangedAdvertiseState(info);
		}
	}

	public void connect(BluetoothDevice device) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService - connect() device=" + device); //$NON-NLS-1$
		// Closes the scan gate so the connector stops while this connection is made;
		// updateEnabledScanConnectorForCurrentConnection reopens it later.
		setEnabledScanConnector(false);

		// Creates a client if the device has none.
		ConnectWatchClient client = getConnectWatchClient(device);
		client.connect();
	}

	/**
	 * Disconnects and closes each client, then empties the list; used when Bluetooth goes off.
	 */
	private void disconnectAll() {
		synchronized (mConnectWatchClientListLock) {
			for (ConnectWatchClient client : mConnectWatchClientList) {
				client.disconnect();
				client.close();
			}
			mConnectWatchClientList.clear();
		}
	}

	/**
	 * Disconnect, close, then unlink; a device with no client is ignored.
	 */
	private void removeConnectWatchClient(BluetoothDevice device) {
		synchronized (mConnectWatchClientListLock) {
			ConnectWatchClient target = null;
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				if (client.getDevice().equals(device)) {
					target = client;
					break;
				}
			}

			if (target != null) {
				target.disconnect();
				target.close();
				mConnectWatchClientList.remove(target);
			}
		}
	}

	/**
	 * Find-or-create under the lock, so concurrent callers get the same client for a device.
	 * Callers that only want to read a state still create a client as a side effect.
	 */
	public ConnectWatchClient getConnectWatchClient(BluetoothDevice device) {
		synchronized (mConnectWatchClientListLock) {
			ConnectWatchClient target = null;
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				if (client.getDevice().equals(device)) {
					target = client;
					break;
				}
			}

			if (target == null) {
				target = new ConnectWatchClient(this, device);
				mConnectWatchClientList.add(target);
			}
			return target;
		}
	}

	/**
	 * Snapshot of clients not in DISCONNECTED; CONNECTING clients are included.
	 */
	public List<ConnectWatchClient> getConnectWatchClientList() {
		List<ConnectWatchClient> result = new ArrayList<ConnectWatchClient>();
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				if (client.getConnectionState() == ConnectionState.DISCONNECTED) {
					continue;
				}
				result.add(client);
			}
			return result;
		}
	}

	public List<ConnectWatchClient> getConnectWatchClientListAll() {
		List<ConnectWatchClient> result = new ArrayList<ConnectWatchClient>();
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				result.add(client);
			}
			return result;
		}
	}

	/**
	 * True for CONNECTING as well as CONNECTED; a device without a client gives false.
	 */
	private boolean isConnected(BluetoothDevice device) {
		synchronized (mConnectWatchClientListLock) {
			boolean isExist = false;
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				if (client.getDevice().equals(device)) {
					if (client.getConnectionState() != ConnectionState.DISCONNECTED) {
						isExist = true;
					}
					break;
				}
			}

			return isExist;
		}
	}

	/**
	 * Aggregate state: CONNECTED if any client is connected, else CONNECTING if any is connecting,
	 * else DISCONNECTED, which is also the result with no clients.
	 */
	public ConnectionState getConnectionState() {
		ConnectionState result = ConnectionState.DISCONNECTED;
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				ConnectionState target = client.getConnectionState();

				if (target == ConnectionState.CONNECTED) {
					result = ConnectionState.CONNECTED;
				} else if (target == ConnectionState.CONNECTING) {
					if (result == ConnectionState.DISCONNECTED) {
						result = ConnectionState.CONNECTING;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Asks the system for GATT-connected devices and keeps those whose name passes
	 * isEnabledDeviceName. An off adapter, a reboot in progress or a missing permission yields an
	 * empty list. Each device gets a cache entry through getWatchInfo.
	 */
	public List<BluetoothDevice> getConnectedDeicesOnFW() {
		if (!isBluetoothAdapterEnabled()) {
			return Collections.emptyList();
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		List<BluetoothDevice> deviceList = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
		} else {
			deviceList = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		}
		if (deviceList == null) {
			return Collections.emptyList();
		}

		List<BluetoothDevice> result = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice device : deviceList) {
			WatchInfo info = getWatchInfo(device);
			String deviceName = info.getDeviceName();

			if (isEnabledDeviceName(deviceName)) {
				result.add(device);
			}
		}
		return result;
	}

	/**
	 * Adapter back on: clients are told first, the cache is refreshed, listeners hear STATE_ON,
	 * and the scan gate reopens only if isBluetoothSafe allows it; the "activate Bluetooth"
	 * notification is then removed.
	 */
	private void onBluetoothStateOn() {
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				client.onBluetoothStateEnabled();
			}
		}
		getAndUpdateWatchInfoList();
		notifyOnBluetoothStateChange(BluetoothAdapter.STATE_ON);
		if (isBluetoothSafe()) {
			setEnabledScanConnector(true);
		}
		// Bluetooth無効の通知を消す
		CasioLibUtil.cancelNotifyMessage(this, 10);
	}

	/**
	 * Adapter going off: clears notification id 6, drops every client, closes the scan gate, tells
	 * listeners, and posts the "activate Bluetooth" notification unless the off is part of a
	 * reboot.
	 */
	private void onBluetoothStateOff() {
		CasioLibUtil.cancelNotifyMessage(this, 6);
		disconnectAll();
		setEnabledScanConnector(false);
		notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);

		if (sBluetoothRebootState != BluetoothRebootState.REBOOTING) {
			String msg = getString(R.string.lib_please_activate_bluetooth);
			CasioLibUtil.notifyMessage(this, msg, 10);
		}
	}

	/**
	 * Runs when the boot broadcast reaches onStartCommand. If
	 * CasioLibUtil.isNeedInvalidForConnectAutoAfterBootCompleted is true, each paired watch is
	 * blocked from auto-connect, the timeout flag is reset, the 48-hour timeout is armed if any
	 * watch was blocked, and the connector is reloaded, which now picks ManualScanConnector.
	 */
	private void onBootCompleted() {
		if (CasioLibUtil.isNeedInvalidForConnectAutoAfterBootCompleted()) {
			List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
			for (WatchInfo watchInfo : watchInfoList) {
				if (watchInfo.isPaired()) {
					mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "GattClientService onBootCompleted() set not connected devices=" + mNotConnectedAfterBootCompletedDevices); //$NON-NLS-1$
			mIsBackgroundScanTimeout = false;
			if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
				scheduleStopServiceOnBackgroundScanTask();
			}
			reloadScanConnector();
		}
	}

	/**
	 * Same blocking as onBootCompleted, triggered by entering airplane mode and guarded by its own
	 * CasioLibUtil check; devices are added to the existing set rather than replacing it.
	 */
	public void onAirPlaneModeEnabled() {
		if (CasioLibUtil.isNeedInvalidForConnectAutoAfterAirPlaneModeChanged()) {
			List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
			for (WatchInfo watchInfo : watchInfoList) {
				if (watchInfo.isPaired()) {
					mNotConnectedAfterBootCompletedDevices.add(watchInfo.getDevice());
				}
			}
			Log.d(Log.Tag.BLUETOOTH, "GattClientService onAirPlaneModeEnabled() set not connected devices=" + mNotConnectedAfterBootCompletedDevices); //$NON-NLS-1$
			if (!mNotConnectedAfterBootCompletedDevices.isEmpty()) {
				scheduleStopServiceOnBackgroundScanTask();
			}
			reloadScanConnector();
		}
	}

	/**
	 * Arms the 48-hour background-scan timeout; hasTask keeps a second call from pushing it back.
	 * The notification flag is set now when CasioLibUtil asks for immediate notice, otherwise when
	 * the timeout runs. If auto connect is still blocked then, mIsBackgroundScanTimeout lifts the
	 * block and the connector is reloaded.
	 */
	private void scheduleStopServiceOnBackgroundScanTask() {
		mIsBackgroundScanTimeout = false;

		final boolean isImmediatelyNotification = CasioLibUtil.isNeedCannotConnectBackgroundNotificationImmediately();
		if (isImmediatelyNotification) {
			mIsNeedCannotConnectBackgroundNotification = true;
			isBluetoothAdapterEnabled();
		} else {
			mIsNeedCannotConnectBackgroundNotification = false;
			// Deferred notice: any notification with id 6 from an earlier block is removed until
			// the timeout decides.
			CasioLibUtil.cancelNotifyMessage(this, 6);
		}
		if (!hasTask(SCHEDULED_TASK_KEY_BACKGROUND_SCAN_TIMEOUT)) {
			schedule(SCHEDULED_TASK_KEY_BACKGROUND_SCAN_TIMEOUT, new Runnable() {

				@Override
				public void run() {
					// isEnableUseConnectAuto also prunes unpaired devices, so a block that emptied
					// in the meantime leaves nothing to do.
					boolean isEnabled = GattClientService.this.isEnableUseConnectAuto();
					boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
					Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback scheduleStopServiceOnBackgroundScanTask() run() isEnableUseConnectAuto=" + isEnabled + ", isForeground=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					         + isForeground);
					if (!isEnabled) {
						mIsBackgroundScanTimeout = true;

						if (!isImmediatelyNotification) {
							mIsNeedCannotConnectBackgroundNotification = true;
							isBluetoothAdapterEnabled();
						}

						reloadScanConnector();
					}
				}

			}, BACKGROUND_SCAN_TIMEOUT);
		}
	}

	/**
	 * Companion calls are gated on CasioLibUtil.isUseCompanion and the companion-device-setup
	 * feature; an unassociated address is logged and ignored.
	 */
	public void stopObserving(String targetAddress) {
		if (CasioLibUtil.isUseCompanion()) {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() has not FEATURE_COMPANION_DEVICE_SETUP");
				return;
			}
			try {
				CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);

				deviceManager.stopObservingDevicePresence(targetAddress);
				Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() address : " + targetAddress); //$NON-NLS-1$
			} catch (DeviceNotAssociatedException e) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObserving() error : " + e); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Stops presence observing for companion associations that belong to a paired watch whose
	 * client is DISCONNECTED. API 33+ reads AssociationInfo MACs, earlier versions address
	 * strings, compared case-insensitively. One DeviceNotAssociatedException ends the whole pass,
	 * and getConnectWatchClient may create clients along the way.
	 */
	public void stopObservingAllAssociations() {
		if (CasioLibUtil.isUseCompanion()) {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() has not FEATURE_COMPANION_DEVICE_SETUP");
				return;
			}
			try {
				CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
				List<WatchInfo> watchInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
				if (Build.VERSION.SDK_INT >= 33) {
					List<AssociationInfo> associations = deviceManager.getMyAssociations();
					for (AssociationInfo info : associations) {
						MacAddress macAddress = info.getDeviceMacAddress();
						if (macAddress == null) {
							continue;
						}
						String targetAddress = macAddress.toString();
						for (WatchInfo watchInfo : watchInfoList) {
							if (watchInfo.getDevice().getAddress().toUpperCase().equals(targetAddress.toUpperCase())) {

								if (getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
									deviceManager.stopObservingDevicePresence(targetAddress);
									Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() stop : " + targetAddress); //$NON-NLS-1$
								}

							}
						}
					}
				} else {
					List<String> associations = deviceManager.getAssociations();
					for (String targetAddress : associations) {
						if (targetAddress == null) {
							continue;
						}
						for (WatchInfo watchInfo : watchInfoList) {
							if (watchInfo.getDevice().getAddress().toUpperCase().equals(targetAddress.toUpperCase())) {
								if (getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {

									deviceManager.stopObservingDevicePresence(targetAddress);
									Log.d(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() stop : " + targetAddress); //$NON-NLS-1$

								}

							}
						}
					}
				}
			} catch (DeviceNotAssociatedException e) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#stopObservingAllAssociations() error : " + e); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Starts presence observing for one address under the same companion and feature gates as
	 * stopObserving.
	 */
	public void startObserving(String targetAddress) {
		if (CasioLibUtil.isUseCompanion()) {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObserving() has not FEATURE_COMPANION_DEVICE_SETUP");
				return;
			}
			try {
				CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);

				deviceManager.startObservingDevicePresence(targetAddress);
				Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObserving() address : " + targetAddress); //$NON-NLS-1$

			} catch (DeviceNotAssociatedException e) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObserving() error : " + e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Starts presence observing for each disconnected paired watch with a companion association,
	 * but only while the app is in the background; addresses mapped to true in mScheduledObserving
	 * are skipped. As in the stop pass, an exception ends the pass and getConnectWatchClient may
	 * create clients.
	 */
	public void startObservingAllAssociations() {
		if (CasioLibUtil.isUseCompanion()) {
			if (CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()) {
				Log.w(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() application is in foreground");
				return;
			}
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP)) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() has not FEATURE_COMPANION_DEVICE_SETUP");
				return;
			}
			try {
				CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
				List<WatchInfo> watchInfoList = CasioLib.getInstance().getDBHelper().getPairedWatchInfoList();
				if (Build.VERSION.SDK_INT >= 33) {
					List<AssociationInfo> associations = deviceManager.getMyAssociations();
					for (AssociationInfo info : associations) {
						MacAddress macAddress = info.getDeviceMacAddress();
						if (macAddress == null) {
							continue;
						}
						String targetAddress = macAddress.toString();
						for (WatchInfo watchInfo : watchInfoList) {
							if (watchInfo.getDevice().getAddress().toUpperCase().equals(targetAddress.toUpperCase())) {

								if (getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
									boolean canObserving = true;
									// Lookup uses the upper-case address, so entries must be
									// stored under upper-case keys.
									if (mScheduledObserving.containsKey(targetAddress.toUpperCase())) {
										if (mScheduledObserving.get(targetAddress.toUpperCase())) {
											canObserving = false;
										}
									}
									if (canObserving) {
										deviceManager.startObservingDevicePresence(targetAddress);
										Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() address : " + targetAddress); //$NON-NLS-1$
									}

								}

							}
						}
					}
				} else {
					List<String> associations = deviceManager.getAssociations();
					for (String targetAddress : associations) {
						if (targetAddress == null) {
							continue;
						}
						for (WatchInfo watchInfo : watchInfoList) {
							if (watchInfo.getDevice().getAddress().toUpperCase().equals(targetAddress.toUpperCase())) {

								if (getConnectWatchClient(watchInfo.getDevice()).getConnectionState() == ConnectWatchClient.ConnectionState.DISCONNECTED) {
									boolean canObserving = true;
									if (mScheduledObserving.containsKey(targetAddress.toUpperCase())) {
										if (mScheduledObserving.get(targetAddress.toUpperCase())) {
											canObserving = false;
										}
									}
									if (canObserving) {
										deviceManager.startObservingDevicePresence(targetAddress);
										Log.d(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() address : " + targetAddress); //$NON-NLS-1$
									}

								}

							}
						}
					}
				}
			} catch (DeviceNotAssociatedException e) {
				Log.e(Log.Tag.BLUETOOTH, "GattClientService#startObservingAllAssociations() error : " + e); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Auto connect is allowed when the 48-hour timeout has fired or no device is blocked.
	 */
	protected boolean isEnableUseConnectAuto() {
		Log.d(Log.Tag.BLUETOOTH, "CasioLibBluetoothGattCallback isEnableUseConnectAuto() isBackgroundScanTimeout=" + mIsBackgroundScanTimeout + ", not connected devices=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		         + mNotConnectedAfterBootCompletedDevices);
		if (mIsBackgroundScanTimeout) {
			return true;
		}
		if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
			return true;
		}
		// ペアリング解除済みのデバイスは対象外にする
		mNotConnectedAfterBootCompletedDevices.removeIf(device -> !getWatchInfo(device).isPaired());

		// Pruning watches that are no longer paired may empty the set; then notification id 6 and
		// the timeout are cleared and auto connect is allowed. getWatchInfo inside the prune adds
		// cache entries for unknown devices.
		if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
			mIsNeedCannotConnectBackgroundNotification = false;
			CasioLibUtil.cancelNotifyMessage(this, 6);
			cancel(SCHEDULED_TASK_KEY_BACKGROUND_SCAN_TIMEOUT);
			return true;
		}

		Log.d(Log.Tag.BLUETOOTH, "GattClientService isEnableUseConnectAuto() return false. not connected devices=" + mNotConnectedAfterBootCompletedDevices); //$NON-NLS-1$

		return false;
	}

	/**
	 * Unblocks one device; removing the last one clears notification id 6 and the timeout and
	 * reloads the connector so it can switch to auto-connect. A device not in the set changes
	 * nothing.
	 */
	void removeNotConnectedAfterBootCompletedDevice(BluetoothDevice bluetoothDevice) {
		if (mNotConnectedAfterBootCompletedDevices.remove(bluetoothDevice)) {
			if (mNotConnectedAfterBootCompletedDevices.isEmpty()) {
				mIsNeedCannotConnectBackgroundNotification = false;
				CasioLibUtil.cancelNotifyMessage(this, 6);
				cancel(SCHEDULED_TASK_KEY_BACKGROUND_SCAN_TIMEOUT);
				reloadScanConnector();
			}
		}
	}

	/**
	 * Log helpers; unknown values print the raw number.
	 */
	private static String getBluetoothAdapterState(int state) {
		switch (state) {
		case BluetoothAdapter.STATE_OFF:
			return "STATE_OFF";
		case BluetoothAdapter.STATE_TURNING_ON:
			return "STATE_TURNING_ON";
		case BluetoothAdapter.STATE_ON:
			return "STATE_ON";
		case BluetoothAdapter.STATE_TURNING_OFF:
			return "STATE_TURNING_OFF";
		default:
			return "Unknown(" + state + ")";
		}
	}

	private static String bondStateString(int state) {
		switch (state) {
		case BluetoothDevice.BOND_NONE:
			return "BOND_NONE";
		case BluetoothDevice.BOND_BONDING:
			return "BOND_BONDING";
		case BluetoothDevice.BOND_BONDED:
			return "BOND_BONDED";
		default:
			return String.valueOf(state);
		}
	}

	public void setEnabledAutoConnection(boolean enable) {
		Log.d(Log.Tag.BLUETOOTH, "setEnabledAutoConnection enable=" + enable);
		// Example: enabling at uptime 50000 ms lets isEnabledAutoConnection turn true after 51000
		// ms; disabling blocks it until the next enable.
		mDisableAutoConnectionTime = enable ? SystemClock.uptimeMillis() + ENABLE_AUTO_CONNECTION_DELAY : Long.MAX_VALUE;
	}

	boolean isEnabledAutoConnection() {
		List<ConnectWatchClient> connectWatchClientList = getConnectWatchClientList();
		for (ConnectWatchClient client : connectWatchClientList) {
			if (client.getConnectionState() == ConnectionState.CONNECTING) {
				return false;
			}
		}
		// Uptime excludes deep sleep, so the grace period counts only awake time; any client in
		// CONNECTING blocks auto connection regardless.
		return SystemClock.uptimeMillis() > mDisableAutoConnectionTime;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onBind() aIntent=" + intent);
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onUnbind() intent=" + intent);

		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() start / mIsForeground=" + mIsForeground);

		TimeCorrectInfo.getInstance().addLog("GattClientService#onCreate()");

		// The GTS clock is created first and registered as a connection listener so it sees every
		// later state change; both sync flags come from preferences.
		mGTSClock = new GTSClock(this);
		addOnConnectionStateChangeListener(mGTSClock);

		boolean isGlobalTimeSyncTestEnabled = CasioLibPrefs.isGlobalTimeSyncTestEnabled(this);
		TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncTestEnabled()=" + isGlobalTimeSyncTestEnabled);
		mGTSClock.setGlobalTimeSyncTestEnabled(isGlobalTimeSyncTestEnabled);

		boolean isGlobalTimeSyncEnabled = CasioLibPrefs.isGlobalTimeSyncEnabled(this);
		TimeCorrectInfo.getInstance().addLog("CasioLibPrefs.isGlobalTimeSyncEnabled()=" + isGlobalTimeSyncEnabled);
		// Only turns sync on; a false preference leaves the clock in its initial state.
		if (isGlobalTimeSyncEnabled) {
			mGTSClock.setGlobalTimeSyncEnabled(true);
		}

		mBluetoothAdapter = CasioLibUtil.getBluetoothAdapter(this);

		// Without an adapter the service returns here, leaving handlers, scan connector, receivers
		// and helpers unset.
		if (mBluetoothAdapter == null) {
			Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
			Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() end");
			return;
		}

		// Handlers must exist before reloadScanConnector, which hands mCallScanConnectHandler to
		// the connector.
		mServiceHandler = new Handler(Looper.getMainLooper());
		HandlerThread callScanConnectHandleThread = new HandlerThread("GattClientService:ble-handler-thread"); //$NON-NLS-1$
		callScanConnectHandleThread.start();
		mCallScanConnectHandler = new Handler(callScanConnectHandleThread.getLooper());

		CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(this);

		// The first reload starts the connector in STOP; the following call applies the computed
		// policy.
		this.reloadScanConnector();
		updateEnabledScanConnectorForCurrentConnection();

		mAnalyticsServer = new AnalyticsServer(this);
		mAWSWatchGoogleAnalyticsDataSender = new AWSWatchGoogleAnalyticsDataSender(this);
		mWatchSerialGetter = new WatchSerialGetter(this);

		mLocationSettings = new LocationSettings(this);
		mLocationSettings.addListener(mLocationSettingsStateChangeListener);
		mLocationAndHeightManager = new LocationAndHeightManager(this, mServiceHandler);

		mCountryJudgmentServer = new CountryJudgmentServer(this, mServiceHandler);
		mCountryJudgmentServer.start();

		mLocationBackground = new LocationBackground(this);

		mGattServerService = new GattServerService(this);
		mGattServerService.onCreate();

		// Loads paired watches into the cache before the receivers can fire.
		getAndUpdateWatchInfoList();

		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		ContextCompat.registerReceiver(this, mBluetoothStateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		ContextCompat.registerReceiver(this, mAirPlaneModeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The bond and permission receivers are exported; the adapter-state and airplane-mode
		// receivers are not.
		ContextCompat.registerReceiver(this, mBondStateChangedReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);

		intentFilter = new IntentFilter(ACTION_UPDATE_PERMISSION);
		ContextCompat.registerReceiver(this, mPermissionChkRequestReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
		registerDefaultNetworkCallback();

		// An app or build update counts as an update.
		boolean isUpdateApp = CasioLibPrefs.isNewAppVersion(this);
		isUpdateApp = isUpdateApp || CasioLibPrefs.isNewBuildVersion(this);

		boolean isOn = mBluetoothAdapter.isEnabled();
		// After an update below API 33 the adapter is rebooted and the receiver restores scanning;
		// otherwise clients are told the adapter is on and the gate opens directly.
		if (isOn) {
			if (isUpdateApp && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				requestResetBluetooth();
			} else {
				synchronized (mConnectWatchClientListLock) {
					Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
					while (it.hasNext()) {
						ConnectWatchClient client = it.next();
						client.onBluetoothStateEnabled();
					}
				}
				setEnabledScanConnector(true);
			}
		}

		// After an update with paired watches, the server check is started to refresh air data.
		if (isUpdateApp && hasPairingPairedWatch()) {
			Log.d(Log.Tag.OTHER, "Application is updated and has pairing watch data. Run to update air-data");
			ServerCheckService.startCheckAccess(this);
		}

		scheduleCleanupCollectionLog();

		CasioLibUtil.createNotificationChannels(this);
		CasioLibUtil.logForegroundServiceType(this);
		// Up to API 30 the service promotes itself to foreground at once; later versions only
		// restore mIsForeground from the user-stop preference and rely on the start actions in
		// onStartCommand.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			Log.d(Log.Tag.OTHER, "WAC-11062 Case=all SDK_INT<=R startForegroundService()");
			CasioLibUtil.startForegroundService(this, GattClientService.ACTION_START_FOREGROUND, true, false, false, false);
		} else {
			mIsForeground = !CasioLibPrefs.isForegroundServiceStoppedFromUser(this);
			Log.d(Log.Tag.OTHER, "GattClientService.onCreate() WAC-11034 / WAC-11407 / WAC-12343 " + "mIsForeground=>" + mIsForeground);
		}

		// Posts at most one settings notification; see notifyAlertAboutPhoneAndAppSettings.
		notifyAlertAboutPhoneAndAppSettings();
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onCreate() end");
	}

	@Override
	public void onDestroy() {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onDestroy() start");

		// The scan gate is closed first so the connector is stopped before the rest of teardown.
		setEnabledScanConnector(false);

		removeOnConnectionStateChangeListener(mGTSClock);
		mGTSClock.terminate();

		// Undoes the registrations made in onCreate, network callback first.
		unregisterDefaultNetworkCallback();
		unregisterReceiver(mBluetoothStateReceiver);
		unregisterReceiver(mAirPlaneModeReceiver);
		unregisterReceiver(mBondStateChangedReceiver);
		unregisterReceiver(mPermissionChkRequestReceiver);
		cancelCleanupCollectionLog();

		if (mGattServerService != null) {
			mGattServerService.onDestroy();
		}

		// Clients are closed without a separate disconnect, unlike disconnectAll.
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				client.close();
			}
			mConnectWatchClientList.clear();
		}

		if (mAnalyticsServer != null) {
			mAnalyticsServer.close();
		}

		if (mAWSWatchGoogleAnalyticsDataSender != null) {
			mAWSWatchGoogleAnalyticsDataSender.close();
		}

		if (mWatchSerialGetter != null) {
			mWatchSerialGetter.close();
		}

		if (mLocationSettings != null) {
			mLocationSettings.removeListener(mLocationSettingsStateChangeListener);
			mLocationSettings.close();
		}

		if (mLocationAndHeightManager != null) {
			mLocationAndHeightManager.close();
		}

		if (mCountryJudgmentServer != null) {
			mCountryJudgmentServer.close();
		}

		if (mLocationBackground != null) {
			mLocationBackground.close();
		}

		// The field is nulled before the looper quits so later getCallScanConnectHandler calls see
		// null instead of a dead handler.
		Handler handler = mCallScanConnectHandler;
		mCallScanConnectHandler = null;
		handler.getLooper().quit();

		// Unhooks the service from the activity lifecycle callbacks that onCreate linked it to.
		CasioLib.getInstance().getActivityLifecycleCallbacks().setGattClientService(null);

		mExternalObjects.clear();

		// Lifecycle callbacks run after the rest of teardown but before super.onDestroy.
		notifyOnServiceDestroyLifecycleCallbacks();

		CasioLibUtil.cancelNotifyMessage(this, 6);

		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onDestroy() end");
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onLowMemory()");
		super.onLowMemory();
	}

	private static String getTrimMemoryLevelStringBefore34(int level) {
		if (level == TRIM_MEMORY_RUNNING_MODERATE) {
			return "TRIM_MEMORY_RUNNING_MODERATE";
		}
		if (level == TRIM_MEMORY_RUNNING_LOW) {
			return "TRIM_MEMORY_RUNNING_LOW";
		}
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			return "TRIM_MEMORY_RUNNING_CRITICAL";
		}
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			return "TRIM_MEMORY_UI_HIDDEN";
		}
		if (level == TRIM_MEMORY_MODERATE) {
			return "TRIM_MEMORY_MODERATE";
		}
		if (level == TRIM_MEMORY_COMPLETE) {
			return "TRIM_MEMORY_COMPLETE";
		}
		if (level == TRIM_MEMORY_BACKGROUND) {
			return "TRIM_MEMORY_BACKGROUND";
		}
		return "Unknown(" + level + ")";
	}

	/**
	 * From API 35 only UI_HIDDEN and BACKGROUND get names; other levels print as Unknown. Earlier
	 * versions use the full table.
	 */
	@TargetApi(35)
	private static String getTrimMemoryLevelString(int level) {
		if (Build.VERSION.SDK_INT >= 35) {
			if (level == TRIM_MEMORY_UI_HIDDEN) {
				return "TRIM_MEMORY_UI_HIDDEN";
			}
			if (level == TRIM_MEMORY_BACKGROUND) {
				return "TRIM_MEMORY_BACKGROUND";
			}
			return "Unknown(" + level + ")";
		} else {
			return getTrimMemoryLevelStringBefore34(level);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTrimMemory() level=" + getTrimMemoryLevelString(level));
		super.onTrimMemory(level);
	}

	@Override
	public void onTimeout(int startId) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() startId=" + startId);
		super.onTimeout(startId);
	}

	/**
	 * On a foreground-service timeout the start id is stopped before calling super; the log splits
	 * the type into its data-sync, connected-device and location bits.
	 */
	@Override
	public void onTimeout(int startId, int fgsType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Log.d(Log.Tag.OTHER, "GattClientService.onTimeout() startId=" + startId + //
			         ", fgsType=" + fgsType + //
			         ", dataSync=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) + //
			         ", connectedDevice=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) + //
			         ", location=" + (fgsType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION));
		} else {
			Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() startId=" + startId + //
			         ", fgsType=" + fgsType);
		}
		Log.d(Log.Tag.BLUETOOTH, "GattClientService.onTimeout() call stopSelf() startId=" + startId);
		stopSelf(startId);

		super.onTimeout(startId, fgsType);
	}

	/* #region Life Cycle Events */

	public interface IServiceLifecycleCallbacks {

		/**
		 * Lets holders of a reference to this service drop it when the service is destroyed.
		 */
		void onServiceDestroy(@NonNull Service service);
	}

	public void addServiceLifecycleCallbacks(IServiceLifecycleCallbacks callbacks) {
		mLifecycleCallbacksSet.add(callbacks);
	}

	public void removeServiceLifecycleCallbacks(IServiceLifecycleCallbacks callbacks) {
		mLifecycleCallbacksSet.remove(callbacks);
	}

	private void notifyOnServiceDestroyLifecycleCallbacks() {
		for (IServiceLifecycleCallbacks callbacks : mLifecycleCallbacksSet) {
			callbacks.onServiceDestroy(this);
		}
	}

	/* #endregion */

	private void notifyAlertAboutPhoneAndAppSettings() {
		// Checks in order and posts at most one notification: nothing without a paired watch;
		// Bluetooth off outside a reboot; nothing while connected or connecting; location settings
		// off; nothing when BLUETOOTH_CONNECT (API 31+) or fine location (earlier) is granted;
		// otherwise a nearby-devices or location permission prompt.
		if (!isPaired()) {
			return;
		}

		if (!isBluetoothAdapterEnabled() && sBluetoothRebootState != BluetoothRebootState.REBOOTING) {
			String msg = getString(R.string.lib_please_activate_bluetooth);
			CasioLibUtil.notifyMessage(this, msg, 10);
			return;
		}
		ConnectionState connectionState = getConnectionState();
		if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING) {
			return;
		}
		if (mLocationSettings != null && !mLocationSettings.isEnabled()) {
			String msg = getString(R.string.lib_please_activate_location);
			CasioLibUtil.notifyMessage(this, msg, 9);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
		} else {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			String msg = getString(R.string.lib_service_msg_nearby_device);
			CasioLibUtil.notifyMessage(this, msg, 12);
		} else {
			String msg = getString(R.string.lib_service_msg_location);
			CasioLibUtil.notifyMessage(this, msg, 11);
		}
	}

	/**
	 * Refreshes the cache and reports whether any entry is paired.
	 */
	public boolean isPaired() {
		List<WatchInfo> watchInfoList = getAndUpdateWatchInfoList();
		for (WatchInfo info : watchInfoList) {
			if (info.isPaired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the foreground notification and service type. On API 29+ location is added when
	 * permitted and not suppressed, and suppression is ignored if location is already active; data
	 * sync is added below API 35, and from 35 only when not suppressed and the Bluetooth
	 * permission is held or the app is in front; connected device is added when that permission is
	 * held. Example: API 35, all permissions, no suppression gives LOCATION | DATA_SYNC |
	 * CONNECTED_DEVICE.
	 */
	public void myStartForeground(boolean supressLocation, boolean supressDataSync) {
		Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() " + "aSuppressLocation=" + supressLocation + ", aSuppressDataSync=" + supressDataSync);

		final boolean isForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();

		Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() " + "isForeground=" + isForeground);

		boolean connectedOnFw;
		int permissionGrant = PackageManager.PERMISSION_GRANTED;

		// connectedOnFw only means the Bluetooth connect permission, or fine location before API
		// 31, is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			connectedOnFw = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == permissionGrant;
		} else {
			connectedOnFw = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == permissionGrant;
		}

		final Context context = getApplicationContext();

		// Tapping the notification opens the configured top activity; the stop action, shown on
		// API 31+, sends ACTION_STOP_FOREGROUND_FROM_USER back to this service once.
		PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 0, new Intent(context, CasioLib.getInstance().getConfig().mTopClass), PendingIntent.FLAG_UPDATE_CURRENT, false);

		Intent stopIntent = new Intent(this, this.getClass());
		stopIntent.setAction(ACTION_STOP_FOREGROUND_FROM_USER);
		PendingIntent stopActionIntent = PendingIntentCompat.getService(this, 0, stopIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT, false);

		int smallIcon = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		String channelId = "foreground";
		// Channels are created if the foreground channel is missing, since a notification needs an
		// existing channel on API 26+.
		if (notificationManager.getNotificationChannelCompat(channelId) == null) {
			CasioLibUtil.createNotificationChannels(context);
		}

		int fgsServiceType = 0;
		StringBuilder detailText = new StringBuilder(Html.fromHtml(getString(R.string.lib_notification_fgs_content_big_text), Html.FROM_HTML_MODE_LEGACY));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int currentFgsServiceType = this.getForegroundServiceType();
			fgsServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
			// 既に位置情報タイプで起動中なら抑制しない
			boolean isSuppressLocation = supressLocation && (currentFgsServiceType & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) == 0;

			boolean isLocationPermissionAllowed = (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			         || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			// Without location permission the location type is dropped, because starting a
			// location foreground service without it fails on recent API levels.
			if (!isSuppressLocation && isLocationPermissionAllowed) {
				detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_location), Html.FROM_HTML_MODE_LEGACY));
			} else {
				fgsServiceType = 0;
			}

			if (Build.VERSION.SDK_INT < 35 || !supressDataSync && (connectedOnFw || isForeground)) {
				fgsServiceType = fgsServiceType | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
				detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_data_sync), Html.FROM_HTML_MODE_LEGACY));
			}

			if (connectedOnFw) {
				detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
				fgsServiceType = fgsServiceType | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
			}
		} else {
			// Below API 29 the type stays 0 and only the text lists what the service does; data
			// sync is listed unconditionally.
			boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (hasLocationPermission) {
				detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_location), Html.FROM_HTML_MODE_LEGACY));
			}

			detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_data_sync), Html.FROM_HTML_MODE_LEGACY));

			if (connectedOnFw) {
				detailText.append(Html.fromHtml("<br/>・" + getString(R.string.lib_notification_fgs_content_big_text_connected_device), Html.FROM_HTML_MODE_LEGACY));
			}
		}

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
		         .bigText(detailText);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon).setContentIntent(pendingIntent).setTicker(null).setContentTitle(getString(R.string.lib_notification_fgs_content_title)).setContentText(getString(R.string.lib_notification_fgs_content_text)).setStyle(bigTextStyle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_delete, getText(R.string.lib_notification_fgs_action_stop), stopActionIntent));
		}

		Log.d(Log.Tag.OTHER, "GattClientService.myStartForeground() " + "call ServiceCompat.startForeground() / mIsForeground=>true");
		// mIsForeground is set after the call, so it turns true only once startForeground has
		// returned without throwing.
		ServiceCompat.startForeground(this, 999, builder.build(), fgsServiceType);

		mIsForeground = true;

		CasioLibUtil.logForegroundServiceType(this);
	}

	/**
	 * Dispatches by action and returns whatever ScheduledTaskService returns; a null intent, as on
	 * a sticky restart, skips dispatch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() start " + "aIntent=" + intent + ", aFlags=" + flags + ", aStartId=" + startId);
		CasioLibUtil.logForegroundServiceType(this);
		if (intent != null) {

			String action = intent.getAction();

			if (INTENT_ACTION_REQUEST_MANUAL_MAIL_CHECK.equals(action)) {
				Log.w(Log.Tag.OTHER, "Unsupported manual mail check action.");
			} else if (AppControlServer.getActionRegisterAppControl(this).equals(action)) {
				synchronized (mConnectWatchClientListLock) {
					Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
					while (it.hasNext()) {
						ConnectWatchClient client = it.next();
						AppControlServer server = client.getAppControlServer();
						if (server != null) {
							server.onReceiveActionRegisterAppControl(intent);
						}
					}
				}
			} else if (ACTION_GTS_COMMAND.equals(action)) {
				// GTS commands receive the aggregate connection state.
				mGTSClock.onCommand(intent, this.getConnectionState());
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				onBootCompleted();

				// After boot both the location and data-sync types are suppressed.
				myStartForeground(true, true);
			} else if (ACTION_START_FOREGROUND.equals(action)) {
				boolean supressLocation = intent.getBooleanExtra(EXTRA_SUPPRESS_FOREGROUND_SERVICE_TYPE_LOCATION, false);

				myStartForeground(supressLocation, false);
			} else if (ACTION_STOP_FOREGROUND.equals(action)) {
				// Only leaves foreground; unlike the user stop below, nothing is saved.
				stopForeground(STOP_FOREGROUND_REMOVE);

				mIsForeground = false;

				Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
			} else if (ACTION_STOP_FOREGROUND_FROM_USER.equals(action)) {
				stopForeground(STOP_FOREGROUND_REMOVE);

				// The saved preference keeps mIsForeground false when onCreate runs again on API
				// 31+.
				CasioLibPrefs.setForegroundServiceStoppedFromUser(this, true);

				mIsForeground = false;
				Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() mIsForeground=>false");
			} else if (ACTION_RESTART_FOREGROUND.equals(action)) {

				myStartForeground(false, false);
			}
		}

		Log.d(Log.Tag.OTHER, "GattClientService.onStartCommand() end");

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Location is usable when the app is in front, or the service is foreground with the location
	 * type; below API 29 any foreground service counts.
	 */
	public boolean isLocationAccessPermitted() {
		boolean isApplicationInForeground = CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground();
		boolean locationType = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			locationType |= (getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) != 0;
		} else {
			locationType = true;
		}

		Log.d(Log.Tag.OTHER, "GattClientService.isLocationAccessPermitted() " + "isApplicationInForeground=" + isApplicationInForeground + ", mIsForeground=" + mIsForeground + ", isForegroundServiceHasLocationType=" + locationType);

		return isApplicationInForeground || (mIsForeground && locationType);
	}

	public GattServerService getGattServerService() {
		return mGattServerService;
	}

	public Handler getServiceHandler() {
		return mServiceHandler;
	}

	Handler getCallScanConnectHandler() {
		return mCallScanConnectHandler;
	}

	void showOverlay() {

		// Overlay calls are posted to the main looper whichever thread calls them.
		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				CasioLib.getInstance().showOverlay();
			}
		});
	}

	void updateOverlayCloseTime() {

		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				CasioLib.getInstance().updateOverlayCloseTime();
			}
		});
	}

	void closeOverlay() {

		mServiceHandler.post(new Runnable() {
			@Override
			public void run() {
				CasioLib.getInstance().closeOverlay();
			}
		});
	}

	/**
	 * Local Bind Class for GattClientService.
	 */
	public class LocalBinder extends Binder {

		/**
		 * Returns the outer service; usable only by clients in the same process.
		 */
		public GattClientService getService() {
			return GattClientService.this;
		}
	}

	/**
	 * Static check for callers without a service instance: during a reboot it reports true, the
	 * opposite of isBluetoothAdapterEnabled, and STATE_TURNING_ON counts as on.
	 */
	public static boolean isBluetoothEnabled(Context context) {
		Log.d(Log.Tag.BLUETOOTH, "isBluetoothEnabled() " + "state=" + sBluetoothRebootState);
		if (sBluetoothRebootState != BluetoothRebootState.NONE) {
			return true;
		}

		BluetoothAdapter adapter = CasioLibUtil.getBluetoothAdapter(context);
		int state = adapter.getState();
		return state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	boolean isBluetoothAdapterEnabled() {
		return isBluetoothAdapterEnabled(mBluetoothAdapter);
	}

	/**
	 * BluetoothAdapterを再起動する.
	 */
	public void requestResetBluetooth() {
		// Off-then-on reboot. Acts only from STATE_ON; with permission and a successful disable
		// the state becomes REBOOTING and the state receiver completes the cycle. If nothing was
		// switched off, listeners are told STATE_OFF directly.
		int state = mBluetoothAdapter.getState();
		Log.d(Log.Tag.BLUETOOTH, "post requestResetBluetooth() " + "state=" + state);
		if (state != BluetoothAdapter.STATE_ON) {
			Log.d(Log.Tag.BLUETOOTH, "cancel requestResetBluetooth " + "state=" + state);
			return;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
		} else {

			sBluetoothRebootState = disableBluetoothAdapter() ? BluetoothRebootState.REBOOTING : BluetoothRebootState.NONE;
		}
		if (sBluetoothRebootState == BluetoothRebootState.NONE) {
			notifyOnBluetoothStateChange(BluetoothAdapter.STATE_OFF);
		}
		Log.d(Log.Tag.OTHER, "requestResetBluetooth " + "state=" + state + ", changed=" + (sBluetoothRebootState != BluetoothRebootState.NONE));
	}

	public WatchInfo getWatchInfo(BluetoothDevice device) {

		// The device name is read only with BLUETOOTH_CONNECT on API 31+; without it the lookup
		// uses a null name, which leaves a cached name untouched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
			return getWatchInfo(device, null);
		} else {
			return getWatchInfo(device, device.getName());
		}
	}

	/**
	 * WatchInfoリストをDBから更新して取得.
	 *
	 * @return ペアリング済み、およびアドバタイズ中・接続中のWatchInfoのリスト
	 */
	public List<WatchInfo> getAndUpdateWatchInfoList() {
		// Rebuilds the cache: paired watches from the database come first; each previous entry
		// then replaces its database copy at the same index, keeping its live advertise state, or,
		// if no longer paired, stays only while advertising or while its client is not
		// DISCONNECTED. Returns a copy, so callers may iterate without the lock.
		synchronized (mWatchInfoListLock) {
			List<WatchInfo> orgWatchInfoList = new ArrayList<WatchInfo>(mWatchInfoList);
			mWatchInfoList.clear();
			CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
			List<WatchInfo> list = dbHelper.getPairedWatchInfoList();
			mWatchInfoList.addAll(list);
			Iterator<WatchInfo> it = orgWatchInfoList.iterator();
			while (it.hasNext()) {
				WatchInfo wInfo = it.next();
				// Listeners are detached from every old entry first and reattached only to entries
				// that stay, so dropped entries stop notifying.
				wInfo.setOnUpdateAdvertiseStateListener(null, null);
				int index = mWatchInfoList.indexOf(wInfo);
				if (index < 0) {
					if (wInfo.isAdvertising()) {
						wInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
						wInfo.setAdvertiseTime(wInfo);
						mWatchInfoList.add(wInfo);
					} else {

						// This check creates a client for a device that had none.
						ConnectWatchClient client = getConnectWatchClient(wInfo.getDevice());
						if (client.getConnectionState() != ConnectWatchClient.ConnectionState.DISCONNECTED) {
							wInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
							wInfo.setAdvertiseTime(wInfo);
							mWatchInfoList.add(wInfo);
						}
					}
				} else {
					// The old object takes the database object's place, keeping list order from
					// the database while preserving runtime state.
					mWatchInfoList.remove(index);
					mWatchInfoList.add(index, wInfo);
					wInfo.setOnUpdateAdvertiseStateListener(mOnAdvertiseStateChangedListener, mServiceHandler);
					wInfo.setAdvertiseTime(wInfo);
				}
			}
			return new ArrayList<WatchInfo>(mWatchInfoList);
		}
	}

	/**
	 * True only when the name, with NUL characters removed, equals the fixed prefix plus a space
	 * plus one of the configured filters, ignoring case, and DeviceType recognises it. Null gives
	 * false.
	 */
	boolean isEnabledDeviceName(String deviceName) {
		if (deviceName == null) {
			return false;
		}

		String trimmedDeviceName = deviceName.replace("\0", ""); //$NON-NLS-1$ //$NON-NLS-2$

		String[] enableFilters = CasioLib.getInstance().getConfig().mEnableDeviceNameFilter;
		for (String filter : enableFilters) {
			if (trimmedDeviceName.compareToIgnoreCase("CASIO " + filter) == 0) { //$NON-NLS-1$
				DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(deviceName);
				if (deviceType == null) {
					Log.w(Log.Tag.BLUETOOTH, "GattClientService isEnabledDeviceName() " + "enable device name, but unsupported device type. name=" + deviceName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Walks the advertising record as length-type-data structures and returns the data of the last
	 * manufacturer-specific (0xFF) structure, company ID bytes included; empty when there is none.
	 * A zero length or a structure running past the end stops the walk. Example: bytes 03 FF 10 20
	 * log ID 0x2010 and return {0x10, 0x20}.
	 */
	private byte[] retrieveManufacturerSpecificData(byte[] scanRecord) {
		byte[] manufacturerData = new byte[0];

		int index = 0;
		while (index < scanRecord.length) {
			int length = scanRecord[index++] & 0xFF;
			if (length == 0) {
				break;
			}

			if (index + length > scanRecord.length) {
				break;
			}

			int adType = scanRecord[index++] & 0xFF;
			// length にはADタイプの1バイトが含まれる
			byte[] rawData = Arrays.copyOfRange(scanRecord, index, index + length - 1);
			index += length - 1;

			String adTypeName = getAdTypeName(adType);
			if (adType == 0xFF) {
				if (rawData.length >= 2) {
					// The company ID is little-endian: the low byte comes first.
					int manufacturerId = ((rawData[1] & 0xFF) << 8) | (rawData[0] & 0xFF);
					String data = CasioLibUtil.toString(Arrays.copyOfRange(rawData, 2, rawData.length));
					Log.d(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Manufacturer ID: 0x%04X, Data: %s", adType, adTypeName, manufacturerId, data));

					// A later manufacturer structure overwrites an earlier one; one shorter than
					// two bytes is logged and not kept.
					manufacturerData = Arrays.copyOf(rawData, rawData.length);
				} else {
					Log.w(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Data: %s", adType, adTypeName, CasioLibUtil.toHexString(rawData)));
				}
			} else {
				Log.d(Log.Tag.BLUETOOTH, String.format("Type: 0x%02X (%s), Raw Data: %s", adType, adTypeName, CasioLibUtil.toHexString(rawData)));
			}
		}

		return manufacturerData;
	}

	/**
	 * Names used only in log lines; unlisted types print as "Unknown".
	 */
	private String getAdTypeName(int type) {
		String adTypeName = "Unknown";
		switch (type) {
		case 0x01:
			adTypeName = "Flags";
			break;
		case 0x02:
			adTypeName = "Incomplete List of 16-bit Service UUIDs";
			break;
		case 0x03:
			adTypeName = "Complete List of 16-bit Service UUIDs";
			break;
		case 0x06:
			adTypeName = "Incomplete List of 128-bit Service UUIDs";
			break;
		case 0x07:
			adTypeName = "Complete List of 128-bit Service UUIDs";
			break;
		case 0x08:
			adTypeName = "Shortened Local Name";
			break;
		case 0x09:
			adTypeName = "Complete Local Name";
			break;
		case 0x0A:
			adTypeName = "Tx Power Level";
			break;
		case 0xFF:
			adTypeName = "Manufacturer Specific Data";
			break;
		}
		return adTypeName;
	}

	public void setGlobalTimeSyncEnabled(boolean enabled) {
		mGTSClock.setGlobalTimeSyncEnabled(enabled);
	}

	public void setGlobalTimeSyncTestEnabled(boolean enabled) {
		mGTSClock.setGlobalTimeSyncTestEnabled(enabled);
	}

	public void setEnabledWaitForConnection(boolean enable) {
		Log.d(Log.Tag.BLUETOOTH, "setEnabledWaitForConnection enabled=" + enable);
		mIsEnabledWaitForConnection = enable;
	}

	public boolean isEnabledWaitForConnection() {
		return mIsEnabledWaitForConnection;
	}

	/**
	 * Acts only on a client still CONNECTING: acceptance lets it continue, refusal disconnects it;
	 * a null device is ignored. getConnectWatchClient creates a client if the device had none.
	 */
	public void setWaitForConnectionResult(BluetoothDevice mConnectingDevice, boolean accept) {
		Log.d(Log.Tag.BLUETOOTH, "setWaitForConnectionResult device=" + mConnectingDevice + ", connect=" + accept);
		if (mConnectingDevice == null) {
			return;
		}
		ConnectWatchClient client = getConnectWatchClient(mConnectingDevice);
		if (client.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTING) {
			return;
		}

		if (accept) {
			client.setWaitForConnectionResult();
		} else {
			client.disconnectCompatible();
		}
	}

	/**
	 * Disconnects each client that is still discovering services.
	 */
	public void onReadNameOfApplication() {
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				if (client.isServiceDiscovering()) {
					client.disconnect();
				}
			}
		}
	}

	public AnalyticsServer getAnalyticsServer() {
		return mAnalyticsServer;
	}

	public AWSWatchGoogleAnalyticsDataSender getAWSWatchGoogleAnalyticsDataSender() {
		return mAWSWatchGoogleAnalyticsDataSender;
	}

	public WatchSerialGetter getWatchSerialGetter() {
		return mWatchSerialGetter;
	}

	public LocationSettings getLocationSettings() {
		return mLocationSettings;
	}

	public LocationAndHeightManager getLocationAndHeightManager() {
		return mLocationAndHeightManager;
	}

	public CountryJudgmentServer getCountryJudgmentServer() {
		return mCountryJudgmentServer;
	}

	public LocationBackground getLocationBackground() {
		return mLocationBackground;
	}

	public void requestUpdateTimeCorrectInfoForDemoMode() {
		mGTSClock.requestUpdateTimeCorrectInfoForDemoMode();
	}

	public boolean isEnabledDataTransmitOnConnection() {
		return mIsEnabledDataTransmitOnConnection;
	}

	public void setEnabledDataTransmitOnConnection(boolean enable) {
		mIsEnabledDataTransmitOnConnection = enable;
	}

	/**
	 * Concurrent sets let interfaces register or unregister while a notify loop runs; each notify
	 * method below calls the matching method, empty by default, on every registered interface.
	 */
	public void addAirDataUserInterface(AirDataUserInterfaceBase aAirDataGuiBase) {
		mAirDataUserInterfaceSet.add(aAirDataGuiBase);
	}

	public void removeAirDataUserInterface(AirDataUserInterfaceBase aAirDataGuiBase) {
		mAirDataUserInterfaceSet.remove(aAirDataGuiBase);
	}

	public void notifyAirDataUpdateAsked(BluetoothDevice aDevice, AirData.Type aAirDataType) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateAsked() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateAsked(aDevice, aAirDataType);
		}
	}

	public void notifyAirDataUpdateAskResult(BluetoothDevice aDevice, AirData.Type aAirDataType, boolean aUpdate) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateAskResult() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType + ", aUpdate=" + aUpdate);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateAskResult(aDevice, aAirDataType, aUpdate);
		}
	}

	public void notifyAirDataUpdateForSTMAsked(BluetoothDevice aDevice) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateForSTMAsked() " + "aDevice=" + aDevice);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateForSTMAsked(aDevice);
		}
	}

	public void notifyAirDataUpdateForSTMAskResult(BluetoothDevice aDevice, boolean aUpdate) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateForSTMAskResult() " + "aDevice=" + aDevice + ", aUpdate=" + aUpdate);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateForSTMAskResult(aDevice, aUpdate);
		}
	}

	public void notifyAirDataUpdateCancelRequest(BluetoothDevice aDevice, AirData.Type aAirDataType) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCancelRequest() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateCancelRequest(aDevice, aAirDataType);
		}
	}

	public void notifyAirDataCannotUpdated(BluetoothDevice aDevice, AirData.Type aAirDataType, int aReasonOnConvoy) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataCannotUpdated() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType + ", aReasonOnConvoy=" + aReasonOnConvoy);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataCannotUpdated(aDevice, aAirDataType, aReasonOnConvoy);
		}
	}

	public void notifyAirDataProgressUpdated(BluetoothDevice aDevice, AirData.Type aAirDataType, int aProgress, boolean aCanceled) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataProgressUpdated() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType + ", aProgress=" + aProgress + ", aCanceled=" + aCanceled);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataProgressUpdated(aDevice, aAirDataType, aProgress, aCanceled);
		}
	}

	public void notifyAirDataUpdateCompleted(BluetoothDevice aDevice, AirData.Type aAirDataType, boolean aSuccess) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompleted() " + "aDevice=" + aDevice + ", aAirDataType=" + aAirDataType + ", aSuccess=" + aSuccess);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateCompleted(aDevice, aAirDataType, aSuccess);
		}
	}

	public void notifyAirDataUpdateCompletedAll(BluetoothDevice aDevice) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompletedAll() " + "aDevice=" + aDevice);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateCompletedAll(aDevice);
		}
	}

	public void notifyAirDataUpdateCompletedAll(BluetoothDevice aDevice, boolean aSuccess) {
		Log.d(Log.Tag.BLUETOOTH, "GattClientService notifyAirDataUpdateCompletedAll() " + "aDevice=" + aDevice + ", aSuccess=" + aSuccess);

		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onAirDataUpdateCompletedAll(aDevice, aSuccess);
		}
	}

	public void notifyRestoreNotificationSetting(BluetoothDevice device) {
		for (AirDataUserInterfaceBase airDataGui : mAirDataUserInterfaceSet) {
			airDataGui.onRestoreNotificationSetting(device);
		}
	}

	public void addWatchDataUserInterface(WatchDataUserInterfaceBase aWatchDataGuiBase) {
		mWatchDataUserInterfaceSet.add(aWatchDataGuiBase);
	}

	public void removeWatchDataUserInterface(WatchDataUserInterfaceBase aWatchDataGuiBase) {
		mWatchDataUserInterfaceSet.remove(aWatchDataGuiBase);
	}

	public void notifyWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitStarted(aDevice, aDataType);
		}
	}

	public void notifyWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int dataCountMax) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitStarted(aDevice, aDataType, dataCountMax);
		}
	}

	public void notifyWatchDataTransmitAsked(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitAsked(aDevice, aDataType);
		}
	}

	public void notifyWatchDataTransmitAskResult(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aUpdate) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitAskResult(aDevice, aDataType, aUpdate);
		}
	}

	public void notifyWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitCancelRequest(aDevice, aDataType);
		}
	}

	public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitProgressUpdated(aDevice, aDataType, aProgress, aCanceled);
		}
	}

	public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled, WatchDataManager.LLEType lleType) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitProgressUpdated(aDevice, aDataType, aProgress, aCanceled, lleType);
		}
	}

	public void notifyWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled, int dataCount) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitProgressUpdated(aDevice, aDataType, aProgress, aCanceled, dataCount);
		}
	}

	public void notifyWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, boolean aDecodeSuccess, int aState, byte[] aDecoded) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitCompleted(aDevice, aDataType, aSuccess, aDecodeSuccess, aState, aDecoded);
		}
	}

	public void notifyWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, boolean aDecodeSuccess, int aState, byte[] aDecoded, int aRecodeStartIndex) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitCompleted(aDevice, aDataType, aSuccess, aDecodeSuccess, aState, aDecoded, aRecodeStartIndex);
		}
	}

	public void notifyWatchDataDeleteCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, int aDateCount) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataDeleteCompleted(aDevice, aDataType, aSuccess, aDateCount);
		}
	}

	public void notifyWatchDataTransmitNoData(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onWatchDataTransmitNoData(aDevice, aDataType);
		}
	}

	public void notifyLogHeaderDataReceived(BluetoothDevice aDevice, List<WatchDataUserInterfaceBase.LogHeaderDataInfo> aLogHeaderList) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onLogHeaderDataReceived(aDevice, aLogHeaderList);
		}
	}

	public void notifySelectLogHeaderAndTransmit(BluetoothDevice aDevice, List<Calendar> aSelectDates) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onSelectLogHeaderAndTransmit(aDevice, aSelectDates);
		}
	}

	public void notifyLogAndPointMemoryDataReceived(BluetoothDevice aDevice, List<WatchDataUserInterfaceBase.LogDataInfo> aLogList, List<WatchDataUserInterfaceBase.PointMemoryDataInfo> aPointMemoryList) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onLogAndPointMemoryDataReceived(aDevice, aLogList, aPointMemoryList);
		}
	}

	public void notifyMissionLogReceived(BluetoothDevice device, byte[] missionLogData) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			// The raw mission-log bytes are parsed into a command ID and end time before delivery.
			watchDataGui.onMissionLogReceived(device, RemoteCasioWatchFeaturesService.getMissionLogCommandId(missionLogData), RemoteCasioWatchFeaturesService.getMissionLogEndDateAndTime(missionLogData));
		}
	}

	public void notifyActivityAndGpsLogReceived(BluetoothDevice device, byte[] activityLogWithoutTimePart1, byte[] activityLogWithoutTimePart2, byte[] gpsLogWithoutTimePart1, byte[] timePart1,
	                                            byte[] timePart2, byte[] timePart3) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onActivityAndGpsLogReceived(device, activityLogWithoutTimePart1, activityLogWithoutTimePart2, gpsLogWithoutTimePart1, timePart1, timePart2, timePart3);
		}
	}

	public void notifyRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State state) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onRunModeLocationServerStateUpdated(device, state);
		}
	}

	public void notifyRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean success) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onRunModeLocationServerWriteRunningDistance(device, success);
		}
	}

	public void notifyAnalyticsDEXDataReceived(BluetoothDevice device) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onAnalyticsDEXDataReceived(device);
		}
	}

	public void notifyDEXDataRequested(BluetoothDevice device) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onDEXDataRequested(device);
		}
	}

	public void setDEXData(String address, byte[] dexData) {
		synchronized (mConnectWatchClientListLock) {
			Iterator<ConnectWatchClient> it = mConnectWatchClientList.iterator();
			while (it.hasNext()) {
				ConnectWatchClient client = it.next();
				// Matches by exact, case-sensitive address string; each matching client receives
				// the data.
				if (client.getDevice().getAddress().equals(address)) {
					client.setDEXData(dexData);
				}
			}
		}
	}

	public void notifyLifelogReceived(BluetoothDevice device, byte[] weeklyLifeLog, byte[] achievementLog, byte[] individualLapLog) {
		for (WatchDataUserInterfaceBase watchDataGui : mWatchDataUserInterfaceSet) {
			watchDataGui.onLifeLogReceived(device, weeklyLifeLog, achievementLog, individualLapLog);
		}
	}

	/**
	 * Periodic task: first run after 12 hours, then every 12 hours, until
	 * cancelCleanupCollectionLog in onDestroy.
	 */
	private void scheduleCleanupCollectionLog() {
		cancel(SCHEDULED_TASK_KEY_CLEANUP_COLLECTION_LOG);
		schedule(SCHEDULED_TASK_KEY_CLEANUP_COLLECTION_LOG, new Runnable() {
			@Override
			public void run() {
				// 現在は削除処理なし
			}

		}, CLEANUP_COLLECTION_LOG_DELAY, CLEANUP_COLLECTION_LOG_PERIOD);
	}

	private void cancelCleanupCollectionLog() {
		cancel(SCHEDULED_TASK_KEY_CLEANUP_COLLECTION_LOG);
	}

	/**
	 * Static, so the scheduled task holds only the Context given through setContext before
	 * scheduling. Running resets the reboot state before enabling, so a second run does nothing.
	 */
	private static class BluetoothOnRunnable implements Runnable {

		private Context mContext;

		@Override
		public void run() {
			if (sBluetoothRebootState != BluetoothRebootState.NONE) {
				sBluetoothRebootState = BluetoothRebootState.NONE;
				if (mContext == null) {
					Log.e(Log.Tag.BLUETOOTH, "mContext is null.");
					return;
				}
				enableBluetoothAdapter();
			}
		}

		public void setContext(Context context) {
			mContext = context;
		}

		/**
		 * Like disabling, enabling is skipped from API 33 and needs BLUETOOTH_CONNECT on API 31
		 * and 32.
		 */
		private boolean enableBluetoothAdapter() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				return false;
			} else {
				return enableBluetoothAdapterBefore32();
			}
		}

		private boolean enableBluetoothAdapterBefore32() {
			Context context = mContext;
			if (context == null) {
				return false;
			}
			BluetoothAdapter bluetoothAdapter = CasioLibUtil.getBluetoothAdapter(context);
			if (bluetoothAdapter == null) {
				Log.w(Log.Tag.BLUETOOTH, "BluetoothAdapter is null.");
				return false;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
				return false;
			}
			return bluetoothAdapter.enable();
		}
	}

	/**
	 * Name-to-object registry for other components, a plain HashMap cleared in onDestroy. A
	 * missing name and a name mapped to null both give null.
	 */
	public Object getExternalObject(String name) {
		if (mExternalObjects.containsKey(name)) {
			return mExternalObjects.get(name);
		}

		return null;
	}

	public Set<String> getExternalObjectNames() {
		// Returns the map's live key view, so it changes with later adds and removes.
		return mExternalObjects.keySet();
	}

	public boolean hasExternalObject(String name) {
		return mExternalObjects.containsKey(name);
	}

	public void addExternalObject(String name, Object obj) {
		mExternalObjects.put(name, obj);
	}

	public void removeExternalObject(String name) {
		if (mExternalObjects.containsKey(name)) {
			mExternalObjects.remove(name);
		}
	}

	/**
	 * Companion pairing filtered to names starting with the fixed prefix; needs a current
	 * activity. The chooser is launched from onAssociationPending on API 33+ and from
	 * onDeviceFound before that; outcomes are only logged.
	 */
	public void associateDevelopMode() {
		Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
		CompanionDeviceManager deviceManager = activity.getSystemService(CompanionDeviceManager.class);
		BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder().setNamePattern(Pattern.compile("^CASIO")).build();
		AssociationRequest pairingRequest = new AssociationRequest.Builder().addDeviceFilter(deviceFilter).build();

		deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
			@Override
			public void onFailure(CharSequence error) {
				Log.d(Log.Tag.BLUETOOTH, "[Companion] onFailure");
			}

			@Override
			public void onAssociationCreated(AssociationInfo associationInfo) {
				Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationCreated");
				int id = associationInfo.getId();
				CharSequence displayName = associationInfo.getDisplayName();
				MacAddress macAddresses = associationInfo.getDeviceMacAddress();
				String text = "onAssociationCreated: ID=" + id + " / " + displayName + " - " + macAddresses;
				Log.d(Log.Tag.BLUETOOTH, "[Companion] : " + text); //$NON-NLS-1$ //$NON-NLS-2$
			}

			@Override
			public void onAssociationPending(IntentSender chooserLauncher) {
				Log.d(Log.Tag.BLUETOOTH, "[Companion] onAssociationPending");
				try {
					Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
					activity.startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e); //$NON-NLS-1$
				}
			}

			@Override
			public void onDeviceFound(IntentSender chooserLauncher) {
				Log.d(Log.Tag.BLUETOOTH, "[Companion] onDeviceFound");

				if (Build.VERSION.SDK_INT < 33) {
					try {
						Activity activity = CasioLib.getInstance().getActivityLifecycleCallbacks().getCurrentActivity();
						activity.startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						Log.d(Log.Tag.BLUETOOTH, "[Companion] error : " + e); //$NON-NLS-1$
					}
				}
			}

		}, null);
	}

	/**
	 * Every method is an empty default, so a UI overrides only the events it needs. The reason
	 * constants are the values passed as aReasonOnConvoy to onAirDataCannotUpdated.
	 */
	public abstract static class AirDataUserInterfaceBase {
		public static final int CANNOT_UPDATED_REASON_LOW_BATTERY = 1;
		public static final int CANNOT_UPDATED_REASON_LOW_BUSY = 4;
		public static final int CANNOT_UPDATED_REASON_LOW_FLASH_IS_NOT_ERASE = 3;
		public static final int CANNOT_UPDATED_REASON_LOW_TEMPERATURE = 2;
		public static final int CANNOT_UPDATED_REASON_UPDATE_ASK_TIMEOUT = -1;
		public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;

		public void onAirDataCannotUpdated(BluetoothDevice aDevice, AirData.Type aAirDataType, int aReasonOnConvoy) {}

		public void onAirDataProgressUpdated(BluetoothDevice aDevice, AirData.Type aAirDataType, int aProgress, boolean aCanceled) {}

		public void onAirDataUpdateAskResult(BluetoothDevice aDevice, AirData.Type aAirDataType, boolean aUpdate) {}

		public void onAirDataUpdateAsked(BluetoothDevice aDevice, AirData.Type aAirDataType) {}

		public void onAirDataUpdateCancelRequest(BluetoothDevice aDevice, AirData.Type aAirDataType) {}

		public void onAirDataUpdateCompleted(BluetoothDevice aDevice, AirData.Type aAirDataType, boolean aSuccess) {}

		public void onAirDataUpdateCompletedAll(BluetoothDevice aDevice) {}

		public void onAirDataUpdateCompletedAll(BluetoothDevice aDevice, boolean aSuccess) {}

		public void onAirDataUpdateForSTMAskResult(BluetoothDevice aDevice, boolean aUpdate) {}

		public void onAirDataUpdateForSTMAsked(BluetoothDevice aDevice) {}

		public void onRestoreNotificationSetting(BluetoothDevice device) {}
	}

	/**
	 * Same empty-default pattern for watch-data events, plus value holders for log headers, log
	 * entries and point memories delivered in lists.
	 */
	public abstract static class WatchDataUserInterfaceBase {
		public static final int CANNOT_UPDATED_REASON_NO_DATA = -3;
		public static final int CANNOT_UPDATED_REASON_UNKNOWN = -1;
		public static final int CANNOT_UPDATED_REASON_USER_CANCELED = -2;

		public void onActivityAndGpsLogReceived(BluetoothDevice device, byte[] activityLogWithoutTimePart1, byte[] activityLogWithoutTimePart2, byte[] gpsLogWithoutTimePart1, byte[] timePart1,
		                                        byte[] timePart2, byte[] timePart3) {}

		public void onAnalyticsDEXDataReceived(BluetoothDevice device) {}

		public void onDEXDataRequested(BluetoothDevice device) {}

		public void onLifeLogReceived(BluetoothDevice device, byte[] weeklyLifeLog, byte[] achievementLog, byte[] individualLapLog) {}

		public void onLogAndPointMemoryDataReceived(BluetoothDevice aDevice, List<LogDataInfo> aLogList, List<PointMemoryDataInfo> aPointMemoryList) {}

		public void onLogHeaderDataReceived(BluetoothDevice aDevice, List<LogHeaderDataInfo> aLogHeaderList) {}

		public void onMissionLogReceived(BluetoothDevice device, byte commandId, Calendar endDateAndTime) {}

		public void onRunModeLocationServerStateUpdated(BluetoothDevice device, RunModeLocationServer.State state) {}

		public void onRunModeLocationServerWriteRunningDistance(BluetoothDevice device, boolean success) {}

		public void onSelectLogHeaderAndTransmit(BluetoothDevice aDevice, List<Calendar> aSelectDates) {}

		public void onWatchDataDeleteCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, int aDateCount) {}

		public void onWatchDataTransmitAskResult(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aUpdate) {}

		public void onWatchDataTransmitAsked(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {}

		public void onWatchDataTransmitCancelRequest(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {}

		public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, boolean aDecodeSuccess, int aState, byte[] aDecoded) {}

		public void onWatchDataTransmitCompleted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, boolean aSuccess, boolean aDecodeSuccess, int aState, byte[] aDecoded, int aRecodeStartIndex) {}

		public void onWatchDataTransmitNoData(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {}

		public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled) {}

		public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled, int dataCount) {}

		public void onWatchDataTransmitProgressUpdated(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int aProgress, boolean aCanceled, WatchDataManager.LLEType lleType) {}

		public void onWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType) {}

		public void onWatchDataTransmitStarted(BluetoothDevice aDevice, WatchDataManager.WatchDataType aDataType, int dataCountMax) {}

		public static class PointMemoryDataInfo {
			public float mAltitude;
			public Calendar mDate;
			public long mIconID;
			public double mLatitude;
			public double mLongitude;
			public long mPressure;
			public long mTemperature;

			@Override
			public String toString() {
				return "LogDataInfo{Date=" + CasioLibUtil.toString(mDate) + ", latitude=" + mLatitude + ", longitude="
				         + mLongitude + ", altitude=" + mAltitude + ", pressure=" + mPressure + ", temperature="
				         + mTemperature + ", icon-id=" + mIconID + "}";
			}
		}

		public static class LogDataInfo {
			public float mAltitude;
			public Calendar mDate;
			public double mLatitude;
			public Calendar mLogHeaderDate;
			public double mLongitude;
			public long mPressure;
			public long mTemperature;

			@Override
			public String toString() {
				return "LogDataInfo{HeaderDate=" + CasioLibUtil.toString(mLogHeaderDate) + ", Date="
				         + CasioLibUtil.toString(mDate) + ", latitude=" + mLatitude + ", longitude=" + mLongitude
				         + ", altitude=" + mAltitude + ", pressure=" + mPressure + ", temperature=" + mTemperature + "}";
			}
		}

		public static class LogHeaderDataInfo {
			public int mDataCount;
			public int mDataSize;
			public Calendar mDate;

			@Override
			public String toString() {
				return "LogHeaderDataInfo{DataCount=" + mDataCount + ", Date=" + CasioLibUtil.toString(mDate) + "}";
			}
		}
	}
}
