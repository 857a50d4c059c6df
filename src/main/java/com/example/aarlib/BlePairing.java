/*
 * Runs a classic Bluetooth discovery behind a progress dialog and collects unbonded devices whose
 * names match a fixed pattern or one fixed name. When onItemClick() is called, it bonds the first
 * device collected. show() starts discovery, and scanReceiver fills deviceList; when discovery
 * finishes outside a pairing, scanReceiver dismisses the progress dialog. onItemClick() then calls
 * createBond, opens the pairing-request screen and registers the bond-state receiver, which
 * reports a completed bond through BluetoothScanCallBack. Both receivers are registered on the
 * activity, and unregisterReceiver() removes them; startDiscovery() and dismiss() both call it.
 */
package com.example.aarlib;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class BlePairing {

    private Activity activity;

    private Dialog dialog;
    private View view;

    private FragmentManager manager;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothScanCallBack callBack;
    private BluetoothListViewAdapter adapter;

    private List<DeviceInfo> deviceList;
    private ProgressDialog progressDialog;

    /**
     * Set by onItemClick; the bond-state receiver ignores events for any other address.
     */
    public BluetoothDevice bondDevice;
    /**
     * True while a bond is in progress, so the end of discovery does not close the progress dialog
     * early.
     */
    private boolean isPairing = false;

    /**
     * In this code, which is always BUTTON_OK and state is BOND_BONDED.
     */
    public static interface BluetoothScanCallBack {
        public void onBlueToothScanResult(int which, int state, BluetoothDevice device);
    }

    public static int BUTTON_OK = 1;
    public static int BUTTON_CANCEL = 0;

    private BroadcastReceiver registerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both states default to BOND_NONE when the extra is absent.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.BOND_NONE);

            int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.BOND_NONE);

            Log.d("BluetoothPairDialog", "BroadcastReceiver onReceive state=" + String.valueOf(state));

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null || bondDevice == null || !device.getAddress().equals(bondDevice.getAddress())) {
                return;
            }

            // A move from BONDING back to NONE means the attempt failed or was cancelled, so the
            // dialog closes and pairing mode ends.
            if (state == BluetoothDevice.BOND_NONE && oldState == BluetoothDevice.BOND_BONDING) {
                progressDialog.dismiss();
                showDialog();
                isPairing = false;
                return;
            }

            if (state == BluetoothDevice.BOND_BONDED) {
                // bondDevice is reassigned, and the result reported, only when a callback is set;
                // the progress dialog is closed either way.
                if (callBack != null) {
                    bondDevice = device;
                    callBack.onBlueToothScanResult(BUTTON_OK, state, device);
                }
                progressDialog.dismiss();
                isPairing = false;
            }
        }

    };

    /**
     * Each unregister has its own try, because unregistering a receiver that was never registered
     * throws IllegalArgumentException, and that must not skip the other receiver.
     */
    public void unregisterReceiver() {
        try {
            activity.unregisterReceiver(registerReceiver);
        } catch (Exception e) {

        }
        try {
            activity.unregisterReceiver(scanReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Only called after createBond has returned true.
     */
    private void registerReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            activity.registerReceiver(registerReceiver, intentFilter);
        } catch (Exception e) {

        }
    }

    public BlePairing(Activity activity) {
        this.activity = activity;
    }

    public void show(BluetoothScanCallBack callBack, Activity activity) {

        this.callBack = callBack;
        this.manager = manager;
        this.activity = activity;

        showProgressDialog(true);
        startDiscovery();
    }

    private void showProgressDialog(boolean cancelable) {

        // Created once and reused afterwards, so the message is set only on the first call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage("progress");
        }

        progressDialog.setCancelable(false);

        if (cancelable) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel",
                    new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discovery is cancelled only when the click came from this progress
                            // dialog.
                            if (dialog == progressDialog) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }
                    });
        } else {
            // In the non-cancellable mode, the cancel button is replaced with an empty label and
            // no listener.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "",
                    (Dialog.OnClickListener) null);
        }

        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    class BluetoothListViewAdapter extends ArrayAdapter<DeviceInfo> {

        public BluetoothListViewAdapter(Context context, List<DeviceInfo> dataSource) {
            super(context, 0, dataSource);

            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            r = context.getResources();
        }

        private LayoutInflater inflater;
        private Resources r;

        /**
         * -1 means no position is selected.
         */
        private int SelectedPosition = -1;

        public void setSelectedPosition(int position) {
            this.SelectedPosition = position;
        }

        class ViewHolder {
            TextView name1;
            TextView name2;
        }

    }

    class DeviceInfo {
        BluetoothDevice device;
        boolean isConnected;
    }

    public void startDiscovery() {
        // The list is reset for each discovery, so entries from an earlier run are never paired.
        if (deviceList == null)
            deviceList = new ArrayList<DeviceInfo>();
        else
            deviceList.clear();

        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }

        // Removing both receivers first keeps repeated calls from stacking registrations.
        unregisterReceiver();

        IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(scanReceiver, filterFound);
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(scanReceiver, intentFilter);

        // A discovery already in progress is cancelled so that a fresh one starts.
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        bluetoothAdapter.startDiscovery();
    }

    private void showDialog() {
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public void onItemClick() {
        Log.d("BluetoothPairDialog", "onItemClick START");
        // Always pairs the first found device. An empty list pairs nothing.
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }
        DeviceInfo deviceInfo = deviceList.get(0);
        // Set before the progress dialog is shown, so a discovery-finished event arriving now
        // leaves the dialog up.
        isPairing = true;

        showProgressDialog(false);
        Log.d("BluetoothPairDialog", "onItemClick state=" + String.valueOf(deviceInfo.device.getBondState()));
        boolean ret = deviceInfo.device.createBond();
        if (ret) {
            try {
                // A failure to launch the pairing screen is only logged; the bond-state receiver
                // is still registered for this device.
                pairDevice(deviceInfo.device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bondDevice = deviceInfo.device;
            registerReceiver();
        } else {
            progressDialog.dismiss();
            showDialog();
            isPairing = false;
        }

    }

    /**
     * Launches the system pairing-request screen for the device, with pairing variant 0. NEW_TASK
     * is set on the intent.
     */
    public void pairDevice(BluetoothDevice device) {
        String PAIR_REQUEST_CODE = "android.bluetooth.device.action.PAIRING_REQUEST";
        Intent intent = new Intent(PAIR_REQUEST_CODE);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", device);
        intent.putExtra("android.bluetooth.device.extra.PAIRING_VARIANT", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Discovery can report the same device more than once, so addresses already in the
                // list are skipped.
                for (DeviceInfo di : deviceList) {
                    if (di.device.getAddress().equals(device.getAddress())) {
                        return;
                    }
                }

                // Devices already bonded are never offered for pairing; this check uses the
                // default adapter rather than the cached one.
                Set<BluetoothDevice> devices = BluetoothAdapter
                        .getDefaultAdapter().getBondedDevices();

                for (BluetoothDevice d : devices) {
                    if (d.getAddress().equals(device.getAddress())) {
                        return;
                    }
                }

                DeviceInfo info = new DeviceInfo();
                info.device = device;
                info.isConnected = device.getBondState() == BluetoothDevice.BOND_BONDED;

                Pattern pattern = Pattern.compile("^EY(240|241|540|541|220|200|201)[0-9]{3}[1-9,A-C,a-c][0-9]{5}$");

                // A device is added only if its name fully matches the pattern or equals the one
                // fixed name; devices without a name are dropped.
                if (device.getName() != null && (pattern.matcher(device.getName()).matches() || device.getName().equals("CASIO REGISTER")))
                    deviceList.add(info);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends during a bond, the event is ignored so the progress dialog
                // stays up until the bond-state receiver settles the result.
                if (!isPairing) {
                    progressDialog.dismiss();
                    showDialog();
                }
            }
        }
    };

    /**
     * Requires startDiscovery() to have run first, because bluetoothAdapter is only set there.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();

        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver();
    }

}
