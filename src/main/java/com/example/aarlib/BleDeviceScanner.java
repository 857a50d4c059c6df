/*
 * Finds nearby Bluetooth LE devices and manages bonds with them. An LE scan reports each
 * advertising device to a listener once, provided it has a name and an address, its name starts
 * with the requested prefix, and it was not bonded when the scan began. Other methods bond and
 * unbond a device and look up bonded devices by exact name or address. The scan state lives in
 * shared fields (scanner, callback, listener, seen-device map and bonded snapshot), so stop() must
 * run against the same callback that scan() started; scan() calls stop() itself before starting
 * again.
 */
package com.example.aarlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleDeviceScanner {
    /**
     * Used for every BluetoothManager lookup; it is kept for the scanner's whole lifetime.
     */
    Context mContext;

    public BleDeviceScanner(Context context)
    {
        mContext = context;
    }

    // ========================================================
    // public
    // ========================================================
    public interface IHitDeviceListener {
        /**
         * Called at most once per address per scan, because the seen-device map is checked before
         * the listener runs.
         */
        void onHit(BluetoothDevice device);
    }
    /**
     * Each call replaces the listener, callback and scanner, and clears the devices seen so far.
     * The bonded set is captured once here, so a device bonded later in the scan is still
     * reported. Returns false when no LE scanner is available, otherwise true.
     */
    public boolean scan(final String prefixSearchFor, IHitDeviceListener hitListener)
    {
        BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stopping first ends the previous scan while its callback is still referenced; once the
        // fields are overwritten, that scan could no longer be stopped.
        stop();
        mHitDeviceListener = hitListener;
        mBluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if( mBluetoothLeScanner == null )
        {
            return false;
        }
        mMapBluetoothDevice.clear();
        mSetBluetoothDeviceBonded = getBondedDevices();
        BleRegLogTrace.print("startScan");
        // Scanコールバックの定義
        mScanCallBack = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                BleRegLogTrace.print("onScanResult");
                BluetoothDevice device = result.getDevice();
                if( device == null )
                {
                    return;
                }
                String name = device.getName();
                String bdcode = device.getAddress();
                // Nameless devices are dropped, so the prefix test and the hit log always have a
                // name to work with.
                if( name == null || name.length() == 0 )
                {
                    return;
                }
                if( bdcode == null || bdcode.length() == 0 )
                {
                    return;
                }
                // A null prefix accepts every named device, and an empty prefix does too, since
                // startsWith("") is true.
                if( prefixSearchFor != null && !name.startsWith(prefixSearchFor) )
                {
                    return;
                }
                // ペアリング済み端末は対象外
                for( BluetoothDevice adevice : mSetBluetoothDeviceBonded )
                {
                    if( bdcode.equals(adevice.getAddress()) )
                    {
                        return;
                    }
                }
                // The map is keyed by address, so repeated advertisements are ignored: a device
                // seen ten times triggers onHit only on the first sighting.
                if (mMapBluetoothDevice.containsKey(bdcode)) {
                    return;
                }
                BleRegLogTrace.print("onScanResult hit device : " + name + ":" + bdcode );
                // 最初の１つだけ
                mMapBluetoothDevice.put(bdcode, device);
                // The listener may be null, as it is when called from refreshDeviceName; the
                // device is still recorded in the map.
                if (mHitDeviceListener != null) {
                    mHitDeviceListener.onHit(device);
                }
            }

            // Batched results and scan failures go only to the superclass, so they never reach the
            // map or the listener.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        // BLEデバイスのスキャンを開始
        mBluetoothLeScanner.startScan(mScanCallBack);
        return true;
    }
    // ペア設定済みデバイスリスト
    public Set<BluetoothDevice> getBondedDevices()
    {
        Set<BluetoothDevice> setBluetoothDeviceBonded = new HashSet<BluetoothDevice>();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if( bluetoothManager != null ){
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if( bluetoothAdapter != null ){
                return bluetoothAdapter.getBondedDevices();
            }
        }
        return setBluetoothDeviceBonded;
    }
    /**
     * Returns the result of createBond, which only says whether bonding was started; it returns
     * false for a null device.
     */
    public boolean paring(BluetoothDevice device)
    {
        boolean result = false;
        if( device != null )
        {
            result = device.createBond();
        }
        return result;
    }
    public boolean unpairing(BluetoothDevice device)
    {
        boolean result = false;
        if( device != null )
        {
            try
            {
                // removeBond is called by reflection. Any exception, such as a missing method or a
                // failed invocation, gives false; true only means the call returned.
                device.getClass().getMethod("removeBond").invoke(device);
                result = true;
            }
            catch(Exception e)
            {
            }
        }
        return result;
    }
    /**
     * Runs scan with no listener and stops it at once. This stops any running scan and, when a
     * scanner exists, clears the seen map and retakes the bonded snapshot.
     */
    public void refreshDeviceName(String prefixSearchFor)
    {
        scan(prefixSearchFor, null);
        stop();
    }
    /**
     * Matches bonded devices by exact, case-sensitive name; if two share a name, the first in
     * iteration order wins.
     */
    public BluetoothDevice bind(String name)
    {
        if( name == null )
        {
            return null;
        }
        BluetoothAdapter bsa = ((BluetoothManager)(mContext.getSystemService(Context.BLUETOOTH_SERVICE))).getAdapter();
        for (BluetoothDevice sdv : bsa.getBondedDevices())
        {
            String n = sdv.getName();
            if( n != null && n.equals(name))
            {
                return sdv;
            }
        }
        return null;
    }
    /**
     * Same search as bind, but compares the hardware address string.
     */
    public BluetoothDevice bindBdcode(String address)
    {
        if( address == null )
        {
            return null;
        }
        BluetoothAdapter bsa = ((BluetoothManager)(mContext.getSystemService(Context.BLUETOOTH_SERVICE))).getAdapter();
        for (BluetoothDevice sdv : bsa.getBondedDevices())
        {
            String n = sdv.getAddress();
            if( n != null && n.equals(address))
            {
                return sdv;
            }
        }
        return null;
    }
    /**
     * Does nothing when no scan is active. Nulling the scanner afterwards turns a repeated stop()
     * into a no-op.
     */
    public void stop()
    {
        if( mBluetoothLeScanner == null )
        {
            return;
        }
        mBluetoothLeScanner.stopScan(mScanCallBack);
        mScanCallBack = null;
        mBluetoothLeScanner = null;
    }
    // ========================================================
    // fields
    // ========================================================
    // スキャン済みデバイスリスト
    Map<String, BluetoothDevice> mMapBluetoothDevice = new HashMap<String, BluetoothDevice>();
    Set<BluetoothDevice> mSetBluetoothDeviceBonded = new HashSet<BluetoothDevice>();
    BluetoothLeScanner mBluetoothLeScanner;
    BleDeviceScanner.IHitDeviceListener mHitDeviceListener;
    ScanCallback mScanCallBack;
}
