/*
 * Listens for run-mode location commands that the connected watch writes over GATT, and answers by
 * writing status or distance values back to it. A command that arrives before
 * onFinishedConfiguration is held and replayed once configuration ends. A start or resume either
 * runs a demo mode, or checks location permission and the GPS provider and then, in pre-alpha
 * builds, registers a GPS listener. In demo mode, pre-alpha builds schedule a task that writes a
 * value every five seconds; with GPS, the distance between successive fixes is written. Stop,
 * suspend and close cancel the scheduled task and remove the listener, and each state change is
 * reported through the GattClientService.
 */
package com.dradania.casiolib.location;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.ble.common.ScheduledTaskService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.TimerTask;

/**
 * One instance serves the device of the ConnectWatchClient it was built with; the connection code
 * drives it through onFinishedConfiguration and close.
 */
public class RunModeLocationServer implements ICasioLibServer {

	/**
	 * Commands 0x00 and 0x06 map to STARTED and STARTED_RESUMED, 0x01 and 0x07 map to STOPPED and
	 * SUSPENDED, and CANNOT_STARTED is sent when the GPS check fails.
	 */
	public enum State {
		STARTED,
		STOPPED,
		CANNOT_STARTED,
		STARTED_RESUMED,
		SUSPENDED;
	}

	private final GattClientService mService;
	private final LocationManager mLocationManager;
	/**
	 * Non-null only while GPS updates are registered: requestLocationUpdates sets it and
	 * stopLocationUpdate clears it.
	 */
	private LocationListener mLocationListener = null;
	/**
	 * Added in the constructor and removed in close; it pulls the command byte out of each changed
	 * value and hands it to the command handler.
	 */
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
		@Override
		public void onChangedLocationServiceForRunMode(final byte[] value) {
			final byte command = RemoteCasioWatchFeaturesService.getLocationServiceForRunModeCommand(value);
			onReceiveLocationServiceForRunModeCommand(command);
		}
	};
	private final ConnectWatchClient mConnectWatchClient;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/**
	 * Key under which the demo polling task is scheduled and cancelled, built from a fixed name
	 * and the connected device.
	 */
	private String mScheduleType;

	public RunModeLocationServer(final GattClientService service, final ConnectWatchClient connectClient) {
		mService = service;
		// isEnableGps and stopLocationUpdate both check this for null before they use it.
		mLocationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
		mConnectWatchClient = connectClient;
		mWatchFeaturesService = connectClient.getCasioWatchFeaturesService();
		// With no features service, no listener is added, so no commands reach this server.
		if (mWatchFeaturesService != null) {
			mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		mScheduleType = ScheduledTaskService.getType("private/demo_location_polling", connectClient.getDevice());
	}

	private boolean mIsFinishedConfiguration = false;
	/**
	 * -1 means nothing is pending. Each early command overwrites the last, so only the latest one
	 * is replayed.
	 */
	private int mCommandBeforeFinishedConfiguration = -1;
	@Override
	public void onFinishedConfiguration(final ConnectWatchClient.ConnectType connectType, final int kindOfConnection) {
		Log.d(Log.Tag.OTHER, "RunModeLocationServer - onFinishedConfiguration() ConnectType=" + connectType + ", KindOfConnection=" + kindOfConnection);
		mIsFinishedConfiguration = true;

		// Replay a command that arrived before configuration finished
		if (mCommandBeforeFinishedConfiguration != -1) {
			// The replay goes through the normal handler, which now passes the configuration
			// check. The stored value is not reset afterwards.
			onReceiveLocationServiceForRunModeCommand((byte) mCommandBeforeFinishedConfiguration);
		}
	}

	@Override
	public void close() {
		Log.d(Log.Tag.OTHER, "RunModeLocationServer - close()");
		if(mWatchFeaturesService != null) {
			mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		}
		// Removing the listener first means no new command can restart updates while close tears
		// them down.
		stopLocationUpdate();
		mService.cancel(this.mScheduleType);
	}

	private void notifyRunModeLocationServerStateUpdated(final State state) {
		mService.notifyRunModeLocationServerStateUpdated(mConnectWatchClient.getDevice(), state);
	}

	private void notifyRunModeLocationServerWriteRunningDistance(final boolean result) {
		mService.notifyRunModeLocationServerWriteRunningDistance(mConnectWatchClient.getDevice(), result);
	}

	private boolean checkSelfPermission() {
		// Before Android 12, updates from the GPS provider need fine permission; from then on
		// coarse permission is enough (the fixes are coarsened).
		return ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						&& ContextCompat.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns false when permission is missing, even if the provider is on, so the start request
	 * ends in CANNOT_STARTED.
	 */
	private boolean isEnableGps() {
		if (!checkSelfPermission()) {
			return false;
		}

		return mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void onReceiveLocationServiceForRunModeCommand(final byte command) {
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - onReceiveLocationServiceForRunModeCommand() command=" + command + ", finishConfig=" + mIsFinishedConfiguration);

		// The command is stored and not acted on, because replies and state notifications must
		// wait for configuration to finish.
		if (!mIsFinishedConfiguration) {
			mCommandBeforeFinishedConfiguration = command;
			return;
		}
		
		switch(command) {
			// START or RESUME request
			case 0x00:
			case 0x06:
				// Demo location mode
				if(CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext())) {
					// Both start paths write 0x03 to the watch before they report the started
					// state.
					requestWriteWfsLocationServiceForRunMode((byte) 0x03);
					notifyRunModeLocationServerStateUpdated((command == 0x00) ? State.STARTED : State.STARTED_RESUMED);
					if(CasioLibUtil.isPreAlphaApplication(mService)) {
						// to simulate running distance via GATT every 5 sec.
						mService.cancel(mScheduleType);
						TimerTask demoLocationTask = new TimerTask() {
							@Override
							public void run() {
								// The preference is read again on every tick. Turning demo mode
								// off therefore stops the writes, but the timer keeps running
								// until stop or close.
								boolean isDemoLocation = CasioLibPrefs.isUseDemoRunLocation(mService.getApplicationContext());
								Log.d(Log.Tag.OTHER, "RunModeLocationServer - run() isDemoLocation = " + isDemoLocation);
								if(isDemoLocation) {
									Log.d(Log.Tag.OTHER, "RunModeLocationServer - Do DemoLocationTask");
									final byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 0x05, 10);
									if(mWatchFeaturesService != null) {
										mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
									} else {
										Log.w(Log.Tag.OTHER, "RunModeLocationServer - run() mWatchFeaturesService is null.");
									}
								}
							}
						};
						// The first run comes 5000 ms after scheduling and then repeats every 5000
						// ms.
						mService.schedule(mScheduleType, demoLocationTask, 5000, 5000);
					}
				} else {
					// The watch is told 0x04 and nothing starts unless a location permission that the
					// GPS provider accepts is granted and the GPS provider is enabled.
					if (!isEnableGps()) {
						requestWriteWfsLocationServiceForRunMode((byte) 0x04);
						notifyRunModeLocationServerStateUpdated(State.CANNOT_STARTED);
						return;
					}
					requestWriteWfsLocationServiceForRunMode((byte) 0x03);
					notifyRunModeLocationServerStateUpdated((command == 0x00) ? State.STARTED : State.STARTED_RESUMED);
					// Outside pre-alpha builds, the watch is still told 0x03 and STARTED is
					// reported, but no GPS listener is registered.
					if(CasioLibUtil.isPreAlphaApplication(mService)) {
						requestLocationUpdates();
					}
				}
				break;

			// STOP or SUSPEND request
			case 0x01:
			case 0x07:
				// Stop and suspend do the same cleanup and differ only in the state that is
				// reported.
				mService.cancel(this.mScheduleType);
				stopLocationUpdate();
				notifyRunModeLocationServerStateUpdated((command == 0x01) ? State.STOPPED : State.SUSPENDED);
				break;

			// Any other command is ignored, and nothing is written back to the watch.
			default:
				break;
		}
	}

	private void requestWriteWfsLocationServiceForRunMode(final byte command) {
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunMode() command=" + command);
		// Status replies always carry 0 as the numeric part of the value.
		final byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue(command, 0);
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
	}

	private void requestWriteWfsLocationServiceForRunModeRunningDistance(final Location location, final Location beforeLocation) {

		final LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(location.getLatitude(), location.getLongitude(), beforeLocation.getLatitude(), beforeLocation.getLongitude());
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistance() distance=" + result.mDistance);
		
		// The distance is truncated to whole units by the int cast: 12.9 becomes 12.
		final byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 0x05, (int) result.mDistance);
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
	}

	/**
	 * Entry point for coordinates supplied by the app. Unlike the GPS path, it reports whether the
	 * GATT write succeeded.
	 */
	public void requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp(final double lat, final double lng, final double beforeLat, final double beforeLng) {

		final LocationAndHeightServer.DistanceAndAzimuthResult result = LocationAndHeightServer.calcDistanceAndAzimuth(lat, lng, beforeLat, beforeLng);
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestWriteWfsLocationServiceForRunModeRunningDistanceFromApp() distance=" + result.mDistance);

		final byte[] value = RemoteCasioWatchFeaturesService.getLocationServiceForRumModeValue((byte) 0x05, (int) result.mDistance);
		mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
			@Override
			public void onWriteLocationServiceForRunMode(int result) {
				// The listener removes itself on the first write callback, so it reports exactly
				// one result.
				mWatchFeaturesService.removeListener(this);
				notifyRunModeLocationServerWriteRunningDistance(result == BluetoothGatt.GATT_SUCCESS);
			}
		});
		mWatchFeaturesService.writeCasioLocationServiceForRunMode(value);
	}

	private void requestLocationUpdates() {
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - requestLocationUpdates()");

		// Any earlier listener is removed first, so at most one GPS listener is registered at a
		// time.
		stopLocationUpdate();

		mLocationListener = new LocationListener() {
			// Each new listener starts without a previous fix, so its first fix only sets the
			// baseline. Fixes A, B, C write distance(A,B) and then distance(B,C).
			private Location mBeforeLocation = null;
			@Override
			public void onLocationChanged(final Location location) {
				Log.d(Log.Tag.OTHER, "RunModeLocationServer - onLocationChanged() provider=" + location.getProvider() + ", latitude=" + location.getLatitude() + ", longitude=" + location.getLongitude());
				if (mBeforeLocation != null) {
					requestWriteWfsLocationServiceForRunModeRunningDistance(location, mBeforeLocation);
				}
				// A copy of the fix becomes the baseline for the next distance.
				mBeforeLocation = new Location(location);
			}

			@Override
			public void onStatusChanged(final String provider, final int status, final Bundle extras) {
				Log.d(Log.Tag.OTHER, "RunModeLocationServer - onStatusChanged()");
			}

			@Override
			public void onProviderEnabled(final String provider) {
				Log.d(Log.Tag.OTHER, "RunModeLocationServer - onProviderEnabled()");
			}

			@Override
			public void onProviderDisabled(final String provider) {
				Log.d(Log.Tag.OTHER, "RunModeLocationServer - onProviderDisabled()");
				// This unregisters the listener, but mLocationListener still points to it until
				// stopLocationUpdate runs.
				mLocationManager.removeUpdates(this);
			}
		};

		long minimumTime = 100;
		long minimumDistance = 10;
		Log.d(Log.Tag.OTHER, "RunModeLocationServer - requestLocationUpdates() minimumTime=" + minimumTime + ", minimumDistance=" + minimumDistance);
		// Updates come at most every 100 ms and only after 10 m of movement. They are delivered on
		// the service handler's looper.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumTime, (int)minimumDistance, mLocationListener, mService.getServiceHandler().getLooper());
	}

	private void stopLocationUpdate() {
		Log.d(Log.Tag.BLUETOOTH, "RunModeLocationServer - stopLocationUpdate() mLocationManager is " + (mLocationManager == null ? "null" : "not null") + ", mLocationListener is " + (mLocationListener != null ? "not null" : "null"));
		// Does nothing when no listener is registered, and clearing the field makes repeated calls
		// no-ops.
		if (mLocationManager != null && mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationListener = null;
		}
	}
}
