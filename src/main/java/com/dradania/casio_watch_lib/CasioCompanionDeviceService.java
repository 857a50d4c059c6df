/*
 * Handles system callbacks for an associated Bluetooth device appearing or disappearing, and
 * starts a GATT connection to it when the app is in the background. onCreate and both
 * onDeviceAppeared overloads read the shared GattClientService from Library's singleton. When that
 * service is missing, they call CasioWatchLibPlugin.initLibrary, and an appearance then returns
 * without connecting. An appearance resolves the address to a BluetoothDevice and stores it in
 * mBluetoothDevice. If BLUETOOTH_CONNECT is granted, it logs the GATT and bond states and calls
 * connect(), which queues the connect on the service handler. The AssociationInfo overload limits
 * connects per address through GattClientService.mLastAppearedTime, and the String overload acts
 * only below API 33. Both disappearance callbacks only log states.
 */
package com.dradania.casio_watch_lib;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.companion.AssociationInfo;
import android.companion.CompanionDeviceService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.MacAddress;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.gts.TimeCorrectInfo;

/**
 * CompanionDeviceService class
 */

public class CasioCompanionDeviceService extends CompanionDeviceService {
    public static final String TAG = "Companion";

    /**
     * Re-read from Library in onCreate and at the start of each onDeviceAppeared, so it follows
     * whichever service Library holds at that moment; connect() captures it for the queued task.
     */
    private GattClientService mService;

    /**
     * Set only by the onDeviceAppeared overloads, before their permission check, so connect() can
     * read it; the disappearance callbacks never change it.
     */
    private BluetoothDevice mBluetoothDevice;

    /**
     * The device is read from mBluetoothDevice when the task is posted, so each appearance
     * connects to its own watch. The connect is
     * skipped while the app is in the foreground; only background appearances trigger it from
     * here.
     */
    private void connect() {
        final GattClientService service = mService;
        final BluetoothDevice device = mBluetoothDevice;
        // The task is posted to the handler of Library's current service, but it calls connect on
        // the captured service, which is the value of mService when connect() ran.
        Library.getInstance().mService.getServiceHandler().post(new Runnable() {
            @Override
            public void run() {
                // The foreground test runs when the task executes, not when it is posted, so the
                // app's state at run time decides whether the connect happens.
                if (!CasioLib.getInstance().getActivityLifecycleCallbacks().isApplicationInForeground()) {
                    Log.d(TAG, "connect() from companion");

                    service.connect(device);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "[Companion] onCreate");

        // If the library is not yet initialized, initLibrary runs here; both onDeviceAppeared
        // overloads read Library's service again.
        mService = Library.getInstance().mService;
        // When the service is still null, initialization is started but mService keeps its null
        // value here; connect() is only reached after an appearance finds a service.
        if (mService == null) {

            // The service itself is the Context passed to the library initialization.
            Context context = CasioCompanionDeviceService.this;
            CasioWatchLibPlugin.initLibrary(context);

            Log.d(TAG, "[Companion] onCreate() mService is null");
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[Companion] onDestroy");
        super.onDestroy();
    }

    /**
     * Get device connection state as a character string.
     *
     * @param state State of current profile connection.
     * @return Name of the connection state
     */
    private String getConnectionStateString(int state) {
        String strState;

        // Maps the BluetoothProfile connection constants to their names for logging; any other
        // value falls to the default, so 7 becomes "Unknown(7)".
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                strState = "STATE_DISCONNECTED";
                break;

            case BluetoothProfile.STATE_CONNECTING:
                strState = "STATE_CONNECTING";
                break;

            case BluetoothProfile.STATE_CONNECTED:
                strState = "STATE_CONNECTED";
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                strState = "STATE_DISCONNECTING";
                break;

            default:
                strState = "Unknown(" + state + ")";
                break;
        }
        return strState;
    }

    /**
     * Get device bond state as a character string.
     *
     * @param bondState Current bond state
     * @return Name of the bond state
     */
    private String getBondStateString(int bondState) {
        String strBondState;

        // Same idea for bond states: BOND_BONDED gives "BOND_BONDED", and an unlisted value such
        // as 99 gives "Unknown(99)".
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                strBondState = "BOND_NONE";
                break;

            case BluetoothDevice.BOND_BONDING:
                strBondState = "BOND_BONDING";
                break;

            case BluetoothDevice.BOND_BONDED:
                strBondState = "BOND_BONDED";
                break;

            default:
                strBondState = "Unknown(" + bondState + ")";
                break;
        }
        return strBondState;
    }

    /**
     * Called when an associated device appears (API 33 and later).
     */
    @Override
    public void onDeviceAppeared(AssociationInfo associationInfo) {

        // Initialize the library if the service is not available yet
        if ((mService = Library.getInstance().mService) == null) {
            // This appearance is consumed by starting initialization and returns early, so no
            // connect is attempted; the device has to appear again once the service exists.
            Context context = CasioCompanionDeviceService.this;
            CasioWatchLibPlugin.initLibrary(context);

            Log.d(TAG, "[Companion] onDeviceAppeared mService is null");
            return;
        }

        int id = associationInfo.getId();
        CharSequence displayName = associationInfo.getDisplayName();
        MacAddress macAddress = associationInfo.getDeviceMacAddress();
        String strAppeared = "onDeviceAppeared(33):ID=" + id
                + " / " + displayName + " - " + macAddress;
        Log.d(TAG, "[Companion] " + strAppeared);

        // An association with no MAC address cannot be turned into a BluetoothDevice, so the event
        // is only logged and nothing else happens.
        if (macAddress == null) {
            Log.d(TAG, "[Companion] onDeviceAppeared(33):deviceMacAddress:null");
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // The mac address is converted to uppercase for the device lookup.
        final String deviceMacAddress = macAddress.toString().toUpperCase();
        BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(deviceMacAddress);
        // The uppercase string is also the key for mLastAppearedTime, so differently cased reports
        // of one address share a single throttle entry.
        mBluetoothDevice = bluetoothDevice;

        // Without BLUETOOTH_CONNECT this overload ends silently: nothing about the device is
        // logged, no timestamp is recorded and no connect is queued.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

            // Check if permissions were granted
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "[Companion] onDeviceAppeared(33): BLUETOOTH_CONNECT is not granted.");
                return;
            }

            int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
            String strConnectionState = getConnectionStateString(connectionState);
            Log.d(TAG, "[Companion] onDeviceAppeared(33): getConnectionState:" + strConnectionState);

            int bondState = bluetoothDevice.getBondState();
            String strBondState = getBondStateString(bondState);
            Log.d(TAG, "[Companion] onDeviceAppeared(33): getBondState:" + strBondState);

            String name = bluetoothDevice.getName();
            Log.d(TAG, "[Companion] onDeviceAppeared(33): getName:" + name);

            Log.d(TAG, "[Companion] onDeviceAppeared(33): bluetoothDevice:" + bluetoothDevice);

            // The timestamp comes from TimeCorrectInfo rather than the system clock, and the
            // 30000L threshold below treats it as milliseconds.
            long currentTimeMillis = TimeCorrectInfo.getDeviceCurrentTimeMillis();

            // The first appearance of an address since the map was filled records the time and
            // connects straight away.
            if (!GattClientService.mLastAppearedTime.containsKey(deviceMacAddress)) {
                GattClientService.mLastAppearedTime.put(deviceMacAddress, currentTimeMillis);
                connect();
            }
            else {
                // Example: the last recorded time is 100000 and the current time is 125000, so the
                // elapsed time is 25000, which is not over 30000; no connect happens and the
                // stored time is kept. The window is therefore counted from the last appearance
                // that connected, not from the most recent appearance.
                long elapsedTime = currentTimeMillis - GattClientService.mLastAppearedTime.get(deviceMacAddress);
                // Reconnect only if more than 30 seconds have passed since the last appearance.
                if (elapsedTime > 30000L) {
                    GattClientService.mLastAppearedTime.put(deviceMacAddress, currentTimeMillis);
                    connect();
                }
            }
        }

        return;
    }

    /**
     * Address-string callback; it only acts below API 33, where the AssociationInfo overload is
     * not called.
     */
    @Override
    public void onDeviceAppeared(String address) {

        // Initialize the library if the service is not available yet
        if ((mService = Library.getInstance().mService) == null) {
            // As in the other overload, the early return after starting initialization means this
            // appearance never connects.
            Context context = CasioCompanionDeviceService.this;
            CasioWatchLibPlugin.initLibrary(context);

            Log.d(TAG, "[Companion] onDeviceAppeared mService is null");
            return;
        }

        Log.d(TAG, "[Companion] onDeviceAppeared" + address);

        // Only applies to API 32 and earlier devices.
        if (Build.VERSION.SDK_INT < 33) {

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The address is uppercased before the lookup, matching the AssociationInfo overload.
            BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());
            mBluetoothDevice = bluetoothDevice;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "[Companion] onDeviceAppeared: BLUETOOTH_CONNECT is not granted.");
                    return;
                }

                int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
                String connectionStateStr = getConnectionStateString(connectionState);
                Log.d(TAG, "[Companion] onDeviceAppeared: getConnectionState:" + connectionStateStr + " / " + bluetoothDevice.getAddress());

                int bondState = bluetoothDevice.getBondState();
                String bondStateStr = getBondStateString(bondState);
                Log.d(TAG, "[Companion] onDeviceAppeared: getBondState:" + bondStateStr + " / " + bluetoothDevice.getAddress());

                // No mLastAppearedTime throttle applies in this path, so every qualifying
                // appearance queues a connect, which still does nothing while the app is in the
                // foreground.
                connect();

            } else {
                // Unlike the AssociationInfo overload, a missing permission is logged here.
                Log.d(TAG, "[Companion] onDeviceAppeared: BLUETOOTH_CONNECT is not granted.");
            }
        }
    }

    /**
     * Called when an associated device disappears (API 33 and later).
     */
    @Override
    public void onDeviceDisappeared(AssociationInfo associationInfo) {

        // Only logs the event and the current states; it does not disconnect and does not clear
        // mBluetoothDevice or mLastAppearedTime.
        int id = associationInfo.getId();
        CharSequence displayName = associationInfo.getDisplayName();
        MacAddress macAddress = associationInfo.getDeviceMacAddress();
        String strAppeared = "onDeviceDisappeared(33):ID=" + id
                + " / " + displayName + " - " + macAddress;
        Log.d(TAG, "[Companion] " + strAppeared);

        // With no MAC address there is nothing to look up, so only the null is logged.
        if (macAddress == null) {
            Log.d(TAG, "[Companion] onDeviceDisappeared(33):deviceMacAddress:null");
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(macAddress.toString().toUpperCase());

        // Check if permissions were granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "[Companion] onDeviceDisappeared(33): BLUETOOTH_CONNECT is not granted.");
            return;
        }

        int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        String connectionStateStr = getConnectionStateString(connectionState);
        Log.d(TAG, "[Companion] onDeviceDisappeared: getConnectionState:" + connectionStateStr + " / " + bluetoothDevice.getAddress());

        int bondState = bluetoothDevice.getBondState();
        String bondStateStr = getBondStateString(bondState);
        Log.d(TAG, "[Companion] onDeviceDisappeared: getBondState:" + bondStateStr + " / " + bluetoothDevice.getAddress());

        return;
    }

    /**
     * Called when an associated device disappears (API 32 and earlier).
     *
     * @param address MAC address of the device
     */
    @Override
    public void onDeviceDisappeared(String address) {
        Log.d(TAG, "[Companion] onDeviceDisappeared:" + address);

        // Only applies to API 32 and earlier devices.
        if (Build.VERSION.SDK_INT < 33) {

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(address.toUpperCase());

            // As in the matching appearance callback, a missing permission goes to the else
            // branch, which logs it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "[Companion] onDeviceDisappeared: BLUETOOTH_CONNECT is not granted.");
                    return;
                }
                int connectionState = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
                String connectionStateStr = getConnectionStateString(connectionState);
                Log.d(TAG, "[Companion] onDeviceDisappeared: getConnectionState:" + connectionStateStr + " / " + bluetoothDevice.getAddress());

                int bondState = bluetoothDevice.getBondState();
                String bondStateStr = getBondStateString(bondState);
                Log.d(TAG, "[Companion] onDeviceDisappeared: getBondState:" + bondStateStr + " / " + bluetoothDevice.getAddress());

            } else {
                Log.d(TAG, "[Companion] onDeviceDisappeared: BLUETOOTH_CONNECT is not granted.");
            }
        }

        return;
    }
}
