/*
 * Stand-in for a watch: a device, which is not rebuilt. It lives on Robolectric's Bluetooth shadows
 * (org.robolectric:shadows-framework, provided scope) and only lets the project's BLE code run:
 * it advertises a name, takes a bond, accepts GATT connections, offers the services of BleConstants.GattUuid,
 * stores what is written to it, answers reads with what it holds, and sends the notifications that
 * the project's request/response characteristics wait for.
 */
package com.dradania.standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import jp.co.dradania.crc.CalcCrcApi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StandInWatch {
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
    /** Size of a record nobody has written yet: the watch holds zeros. */
    private static final int EMPTY_RECORD_SIZE = 20;
    /** The CASIO_ALL_FEATURES id of Watch Name (RemoteCasioWatchFeaturesService's table): the watch starts with its own name. */
    private static final int WATCH_NAME = 59;
    /** The CASIO_ALL_FEATURES id of Version Information: writing it during a transfer asks for the transfer parameters. */
    private static final int VERSION_INFORMATION = 50;
    /** The CASIO_ALL_FEATURES id of Watch Condition: [battery, temperature, flash status (bit set = erased), ...]. */
    private static final int WATCH_CONDITION = 49;
    /** The CASIO_ALL_FEATURES id of Service Discovery Manager: command 1 tells the phone that the watch has what it needs. */
    private static final int SERVICE_DISCOVERY_MANAGER = 67;
    /** Setting for BLE: byte 4 is a connection command, 1 disconnect or 2 reconnect, which the watch carries out after the write. */
    private static final int SETTING_FOR_BLE = 1;
    private static final int BLE_COMMAND_INDEX = 4;
    /** Current Time Manager: the phone's command 3 (ready to update) is answered with the watch's command 2 (write now). */
    private static final int CURRENT_TIME_MANAGER = 65;
    private static final byte CTM_READY = 3;
    private static final byte CTM_WRITE_NOW = 2;
    /** Data Request SP commands (as the phone's own GATT server and its transfers use them). */
    private static final byte DRSP_START_TRANSACTION = 0;
    private static final byte DRSP_END_TRANSACTION = 4;
    private static final byte DRSP_CONFIRM_SECTOR = 7;
    private static final byte DRSP_CONFIRM_SECTOR_MORE = 8;
    private static final byte DRSP_CONFIRM_ALL_DATA = 9;
    /** CASIO_CONVOY packet kinds (the first byte). */
    private static final byte CONVOY_START_STATE = 0;
    private static final byte CONVOY_AIR_DATA_INFORMATION = 1;
    private static final byte CONVOY_CURRENT_PARAMETER = 2;
    private static final byte CONVOY_FAIL_REASON = 3;
    private static final byte CONVOY_AIR_DATA = 5;
    private static final int TRANSFER_MTU = 180;
    private static final int SECTOR_SIZE = 256;
    private static final int SECTOR_CHECK_SIZE = 2;
    /** Data Request SP categories of what the watch records and sends (logs, analytics); all others carry data to the watch. */
    private static final List<Integer> CATEGORIES_FROM_WATCH = Arrays.asList(0x00, 0x05, 0x11, 0x19, 0x22, 0x25, 0x26, 0x32, 0x38);
    /**
     * Watch Condition: the flags byte says the watch needs ephemeris data (assist data) while it lacks
     * that of a satellite system it uses: CEP comes whole (24), LLE a system a category (41 to 45).
     */
    private static final int WC_FLAGS_INDEX = 5;
    private static final byte WC_NEED_EPHEMERIS_DATA = 0x08;
    private static final int CATEGORY_CEP = 24;
    private static final List<Integer> CATEGORIES_LLE = Arrays.asList(41, 42, 43, 44, 45);
    /**
     * Log and point memory: 0x0E opens and closes the transfer, 0x0F (the headers) and 0x10 (a log or
     * the point memory) read [address (3), length (2)] of the watch's log memory, which is what it
     * recorded in 0x10, from address 0.
     */
    private static final int LOG_PREPARE = 0x0E;
    private static final int LOG_HEADER = 0x0F;
    private static final int LOG_DATA = 0x10;
    /** The log memory goes in blocks of 256 bytes, each inverted and followed by its CRC. */
    private static final int LOG_BLOCK = 256;
    private static final byte CONVOY_CONNECTION_PARAMETER = 4;
    /** Data Request SP category of a group of transfers to the watch (course, course header, POI, POI header), opened and closed around them. */
    private static final int GROUP_CATEGORY = 18;
    /** How often (on the main looper's clock) the watch looks at its bond state. */
    private static final long BOND_CHECK_MS = 50;
    /** How often (on the main looper's clock) the watch advertises. */
    private static final long ADVERTISE_MS = 100;
    /** DST Watch State and DST Setting: the phone reads their numbered records in turn, without a number. */
    private static final List<Integer> FEATURES_READ_IN_TURN = Arrays.asList(29, 30);
    /**
     * Data Request SP categories of watch software (plain, SOTB). A second after the phone has read
     * the settings (category 12) that it writes back, the watch restarts on the new software and
     * connects again with kind of connection 5 (BLE Features byte 0).
     */
    private static final List<Integer> CATEGORIES_WATCH_SOFT = Arrays.asList(1, 27);
    private static final int SETTINGS_READ_CATEGORY = 12;
    private static final int BLE_FEATURES = 2;
    private static final byte KIND_AFTER_RESTART = 5;
    private static final long RESTART_MS = 1000;
    /** Nordic firmware (category 26) comes by DFU: its air-data information sends the watch to its bootloader at the next address. */
    private static final int NORDIC_FIRMWARE_CATEGORY = 26;
    private static final String BOOTLOADER_NAME = "GSR-H1000-FWUP";

    private final Context mContext;
    private final String mAddress;
    private final String mName;
    private final BluetoothDevice mDevice;
    private final BluetoothManager mManager;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    /** Records of CASIO_ALL_FEATURES by feature id, and by "id#first byte" for numbered records. */
    private final Map<String, byte[]> mRecords = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Link> mLinks = new ArrayList<>();
    /** A transfer of data to the watch (Data Request SP and CASIO_CONVOY). */
    private boolean mTransferOpen;
    private boolean mGroupOpen;
    /** A log and point memory transfer, and the read in it. */
    private boolean mLogOpen;
    private byte mLogCategory;
    private int mLogAddress;
    private int mLogRemaining;
    private byte mTransferCategory;
    private long mTransferRemaining;
    /** The phone announced the size with the start (no data information, no sector checks). */
    private boolean mTransferSized;
    /** The sector being received: its bytes as sent (inverted), then its 2-byte CRC. */
    private final ByteArrayOutputStream mSector = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mTransferData = new ByteArrayOutputStream();
    /** What the watch holds by Data Request SP category: the last transfer to it, or what it recorded. */
    private final Map<Integer, byte[]> mReceived = new HashMap<>();
    /** The bond state that the phone was last told of. */
    private int mBondState = BluetoothDevice.BOND_NONE;
    /** The advertising packet, and the phone's scans that it reached. */
    private volatile ScanResult mAdvertisement;
    private List<ShadowBluetoothLeScanner.ScanParams> mScansReached = new ArrayList<>();
    /** How many reads without a number each feature of FEATURES_READ_IN_TURN had. */
    private final Map<Integer, Integer> mReadsInTurn = new HashMap<>();
    /** New watch software was received, and the watch restarts on it. */
    private boolean mNewSoftware;
    /** The kind of connection before the restart (null: none), given back when the connection after it ends. */
    private byte[] mKindBeforeRestart;
    /** The watch is starting again (RESTART_MS), or runs its bootloader at the next address: it takes no connection. */
    private volatile boolean mRestarting;
    private volatile boolean mInBootloader;

    private StandInWatch(Context aContext, String aAddress, String aName) {
        mContext = aContext.getApplicationContext();
        mAddress = aAddress;
        mName = aName;
        mManager = aContext.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = mManager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(aAddress);
        shadowOf(mDevice).setName(aName);
        buildServices();
        store(WATCH_NAME, aName.getBytes(StandardCharsets.UTF_8));
        // the watch's own state: charged, at room temperature, flash erased (its version information
        // stays empty until a run or test gives one, e.g. to be updated)
        store(WATCH_CONDITION, new byte[]{20, 25, (byte) 0xFF, 0, 0, 0});
        shadowOf(mDevice).setGattConnectionInterceptor(this::attach);
        shadowOf(mDevice).setCreatedBond(true);
        mBondState = mDevice.getBondState();
        mHandler.post(this::checkBond);
        mAdvertisement = advertisement(mDevice, mName, GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid());
        mHandler.post(this::advertise);
    }

    /**
     * Puts a watch with this address and advertised name (e.g. "CASIO XYZ-100") in range of the
     * phone: scans find it and connectGatt reaches it.
     */
    public static StandInWatch putInRange(Context aContext, String aAddress, String aName) {
        return new StandInWatch(aContext, aAddress, aName);
    }

    /**
     * For the start command: -Dwatch=ADDRESS,NAME puts that watch in range; null without the property.
     * -Dwatch.logs=CATEGORY:DATA,... (both in hex) gives it logs it has recorded (see record).
     */
    public static StandInWatch fromProperty(Context aContext) {
        final String value = System.getProperty("watch");
        if (value == null || !value.contains(",")) {
            return null;
        }
        final int comma = value.indexOf(',');
        final StandInWatch watch = putInRange(aContext, value.substring(0, comma).trim(), value.substring(comma + 1).trim());
        for (String log : System.getProperty("watch.logs", "").split(",")) {
            final String[] part = log.trim().split(":");
            if (part.length == 2) {
                final byte[] data = new byte[part[1].length() / 2];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) Integer.parseInt(part[1].substring(2 * i, 2 * i + 2), 16);
                }
                watch.record(Integer.parseInt(part[0], 16), data);
            }
        }
        return watch;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** What the watch holds for a CASIO_ALL_FEATURES id (null if nothing was ever written). */
    public synchronized byte[] getRecord(int aId) {
        final byte[] value = mRecords.get(String.valueOf(aId & 0xFF));
        return (value == null) ? null : value.clone();
    }

    /** Last value written to a characteristic of a service. */
    public byte[] getValue(GattUuid aService, GattUuid aCharacteristic) {
        final BluetoothGattCharacteristic characteristic = find(aService, aCharacteristic);
        return (characteristic == null || characteristic.getValue() == null) ? null : characteristic.getValue().clone();
    }

    /** Sends a notification of CASIO_ALL_FEATURES, as the watch does when a setting changes on it. */
    public void notifyFeature(int aId, byte[] aValue) {
        store(aId, aValue);
        notifyAll(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES, concat((byte) aId, aValue));
    }

    /** The watch's alert level to the phone (finding the phone): 0 stops it, 1 or 2 rings it. */
    public void alert(int aLevel) {
        notifyAll(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL, new byte[]{(byte) aLevel});
    }

    //----------------------------------------------------------------------------------------------
    // GATT database
    //----------------------------------------------------------------------------------------------

    private void buildServices() {
        add(GattUuid.GAP_SERVICE, GattUuid.DEVICE_NAME, READ).setValue(mName.getBytes(StandardCharsets.UTF_8));
        add(GattUuid.IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL, WRITE_NO_RESPONSE);
        add(GattUuid.LINK_LOSS_SERVICE, GattUuid.ALERT_LEVEL, READ | WRITE).setValue(new byte[]{0});
        add(GattUuid.TX_POWER_SERVICE, GattUuid.TX_POWER_LEVEL, READ).setValue(new byte[]{0});
        add(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.CURRENT_TIME, READ | WRITE);
        add(GattUuid.CASIO_CURRENT_TIME_SERVICE, GattUuid.LOCAL_TIME_INFORMATION, READ | WRITE);
        add(GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, GattUuid.ALERT_LEVEL, NOTIFY);
        add(GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE, GattUuid.ALERT_NOTIFICATION_CONTROL_POINT, WRITE | INDICATE);
        add(GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE, GattUuid.RINGER_CONTROL_POINT, NOTIFY);
        add(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_VIRTUAL_SERVER_FEATURES, WRITE);
        add(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_A_NOT_W_REQ_NOT, NOTIFY);
        add(GattUuid.CASIO_VIRTUAL_SERVER_SERVICE, GattUuid.CASIO_A_NOT_COM_SET_NOT, NOTIFY);
        add(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES, WRITE | NOTIFY);
        add(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES, WRITE);
        add(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_MULTIPLE_ALL_FEATURES, WRITE | NOTIFY);
        add(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_DATA_REQUEST_SP, WRITE | NOTIFY | INDICATE);
        add(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_CONVOY, WRITE | WRITE_NO_RESPONSE | NOTIFY);
    }

    private BluetoothGattCharacteristic add(GattUuid aService, GattUuid aCharacteristic, int aProperties) {
        BluetoothGattService service = null;
        for (BluetoothGattService s : mServices) {
            if (s.getUuid().equals(aService.getUuid())) {
                service = s;
            }
        }
        if (service == null) {
            service = new BluetoothGattService(aService.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mServices.add(service);
        }
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(aCharacteristic.getUuid(), aProperties, PERMISSIONS);
        if ((aProperties & (NOTIFY | INDICATE)) != 0) {
            final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(GattUuid.CCC.getUuid(), PERMISSIONS);
            ccc.setValue(BleConstants.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(ccc);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private BluetoothGattCharacteristic find(GattUuid aService, GattUuid aCharacteristic) {
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(aService.getUuid())) {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(aCharacteristic.getUuid());
                if (characteristic != null) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /** Advertising packet: flags, complete local name and a service UUID (the watch features service; the bootloader's DFU service). */
    private ScanResult advertisement(BluetoothDevice aDevice, String aName, UUID aUuid) {
        final ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        final byte[] name = aName.getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        final byte[] uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(aUuid.getLeastSignificantBits()).putLong(aUuid.getMostSignificantBits()).array();
        record.write(17);
        record.write(0x07);
        record.write(uuidBytes, 0, uuidBytes.length);
        return new ScanResult(aDevice, ScanRecord.parseFromBytes(record.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Each scan that the phone started since the watch last advertised gets the packet (once), on
     * the main looper as a phone's scan results come: later than startScan, not on its thread.
     */
    private void advertise() {
        // a copy (the phone starts and stops its scans on a thread of its own; null for a start under way)
        final List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(Arrays.asList(
                shadowOf(mManager.getAdapter().getBluetoothLeScanner()).getActiveScans().toArray(new ShadowBluetoothLeScanner.ScanParams[0])));
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            if (scan != null && scan.scanCallback() != null && mScansReached.stream().noneMatch(reached -> reached == scan)
                    && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(mAdvertisement)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, mAdvertisement);
            }
        }
        mScansReached = scans;
        mHandler.postDelayed(this::advertise, ADVERTISE_MS);
    }

    //----------------------------------------------------------------------------------------------
    // connections
    //----------------------------------------------------------------------------------------------

    /** A new connectGatt to this watch: offer the services and accept the connection (none while it restarts). */
    private void attach(BluetoothGatt aGatt) {
        if (mRestarting || mInBootloader) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(aGatt);
        for (BluetoothGattService service : mServices) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(GattUuid.CCC.getUuid()) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        final Link link = new Link(aGatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        synchronized (this) {
            link.mKindBefore = mKindBeforeRestart;
            mKindBeforeRestart = null;
        }
        synchronized (mLinks) {
            mLinks.add(link);
        }
        mHandler.post(() -> {
            if (shadow.isClosed()) {
                // the phone closed this GATT before the link came up: no connection (the shadow would revive it)
                synchronized (mLinks) {
                    mLinks.remove(link);
                }
                return;
            }
            shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
            shadow.notifyConnection(mAddress);
        });
    }

    /**
     * The watch takes every bond that the phone creates: the shadow bonds at once on createBond
     * (and unbonds on removeBond), and the watch then sends the bond-state broadcasts that a device
     * sends (bonding, then bonded; or none).
     */
    private void checkBond() {
        final int state = mDevice.getBondState();
        if (state != mBondState) {
            if (state == BluetoothDevice.BOND_BONDED && mBondState == BluetoothDevice.BOND_NONE) {
                sendBondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                mBondState = BluetoothDevice.BOND_BONDING;
            }
            sendBondState(state, mBondState);
            mBondState = state;
            // the phone's adapter lists the watch among its bonded devices while the bond lasts
            final Set<BluetoothDevice> bonded = new HashSet<>(mManager.getAdapter().getBondedDevices());
            if (state == BluetoothDevice.BOND_BONDED) {
                bonded.add(mDevice);
            } else {
                bonded.remove(mDevice);
            }
            shadowOf(mManager.getAdapter()).setBondedDevices(bonded);
            if (state == BluetoothDevice.BOND_NONE) {
                shadowOf(mDevice).setCreatedBond(true);
            }
        }
        mHandler.postDelayed(this::checkBond, BOND_CHECK_MS);
    }

    private void sendBondState(int aState, int aPreviousState) {
        final Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, aState);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, aPreviousState);
        mContext.sendBroadcast(intent);
    }

    /** Ends every connection from the watch's side. */
    public void disconnect() {
        final List<Link> links;
        synchronized (mLinks) {
            links = new ArrayList<>(mLinks);
        }
        for (Link link : links) {
            mHandler.post(() -> shadowOf(link.mGatt).notifyDisconnection(mAddress));
        }
    }

    /** The watch restarts on new software: every link drops, and once started it connects again with the kind of connection after a restart. */
    private synchronized void restart() {
        mNewSoftware = false;
        final byte[] kind = mRecords.get(key(BLE_FEATURES));
        mKindBeforeRestart = (kind == null) ? new byte[1] : kind;
        store(BLE_FEATURES, new byte[]{KIND_AFTER_RESTART});
        mRestarting = true;
        disconnect();
        mHandler.postDelayed(() -> mRestarting = false, RESTART_MS);
    }

    /** The watch restarts in its bootloader, which advertises at the next address (it offers no DFU service here). */
    private void startBootloader() {
        final String next = String.format("%012X", Long.parseLong(mAddress.replace(":", ""), 16) + 1);
        final BluetoothDevice bootloader = mManager.getAdapter().getRemoteDevice(next.replaceAll("(..)(?!$)", "$1:"));
        shadowOf(bootloader).setName(BOOTLOADER_NAME);
        mAdvertisement = advertisement(bootloader, BOOTLOADER_NAME, GattUuid.NORDIC_SEMI_ASA.getUuid());
        mScansReached = new ArrayList<>();
        mInBootloader = true;
        disconnect();
    }

    private void notifyAll(GattUuid aService, GattUuid aCharacteristic, byte[] aValue) {
        final BluetoothGattCharacteristic characteristic = find(aService, aCharacteristic);
        final List<Link> links;
        synchronized (mLinks) {
            links = new ArrayList<>(mLinks);
        }
        for (Link link : links) {
            link.notify(characteristic, aValue);
        }
    }

    //----------------------------------------------------------------------------------------------
    // what the watch does with a write
    //----------------------------------------------------------------------------------------------

    private static String key(int aId) {
        return String.valueOf(aId & 0xFF);
    }

    private static String key(int aId, byte aNo) {
        return key(aId) + "#" + (aNo & 0xFF);
    }

    private synchronized void store(int aId, byte[] aValue) {
        mRecords.put(key(aId), aValue.clone());
        if (aValue.length > 0) {
            mRecords.put(key(aId, aValue[0]), aValue.clone());
        }
    }

    /**
     * The record for a read request: the numbered record when a number is given, else the last
     * written one; DST Watch State and DST Setting read without a number give their numbered
     * records in turn.
     */
    private synchronized byte[] load(int aId, byte[] aParams) {
        byte[] value = (aParams.length > 0) ? mRecords.get(key(aId, aParams[0])) : mRecords.get(key(aId));
        if (aParams.length == 0 && FEATURES_READ_IN_TURN.contains(aId & 0xFF)) {
            final List<byte[]> numbered = new ArrayList<>();
            for (int no = 0; no <= 0xFF; no++) {
                if (mRecords.containsKey(key(aId, (byte) no))) {
                    numbered.add(mRecords.get(key(aId, (byte) no)));
                }
            }
            if (!numbered.isEmpty()) {
                value = numbered.get((mReadsInTurn.merge(aId & 0xFF, 1, Integer::sum) - 1) % numbered.size());
            }
        }
        if (value == null) {
            value = new byte[EMPTY_RECORD_SIZE];
            if (aParams.length > 0) {
                value[0] = aParams[0];
            }
        }
        value = value.clone();
        if ((aId & 0xFF) == WATCH_CONDITION && value.length > WC_FLAGS_INDEX
                && !mReceived.containsKey(CATEGORY_CEP) && !mReceived.keySet().containsAll(CATEGORIES_LLE)) {
            value[WC_FLAGS_INDEX] |= WC_NEED_EPHEMERIS_DATA;
        }
        return value;
    }

    private void onWrite(Link aLink, BluetoothGattCharacteristic aCharacteristic, byte[] aValue) {
        final UUID uuid = aCharacteristic.getUuid();
        if (aValue != null && uuid.equals(GattUuid.CURRENT_TIME.getUuid())) {
            // the time is set: the watch's part of the connection is done
            aLink.notify(find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES), new byte[]{SERVICE_DISCOVERY_MANAGER, 1});
        }
        if (aValue == null || !aCharacteristic.getService().getUuid().equals(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid())) {
            return;
        }
        if (uuid.equals(GattUuid.CASIO_ALL_FEATURES.getUuid()) && aValue.length > 0) {
            final byte[] record = Arrays.copyOfRange(aValue, 1, aValue.length);
            if (aValue[0] == SETTING_FOR_BLE && record.length > BLE_COMMAND_INDEX && record[BLE_COMMAND_INDEX] != 0) {
                // the command is carried out, not kept: the watch drops the link after the write's response
                record[BLE_COMMAND_INDEX] = 0;
                disconnect();
            }
            store(aValue[0], record);
            if (aValue[0] == CURRENT_TIME_MANAGER && record.length > 0 && record[0] == CTM_READY) {
                aLink.notify(find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES), new byte[]{CURRENT_TIME_MANAGER, CTM_WRITE_NOW});
            }
            if (aValue[0] == VERSION_INFORMATION && mTransferOpen) {
                sendCurrentParameter(aLink);
            }
        } else if (uuid.equals(GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES.getUuid()) && aValue.length > 0) {
            final byte id = aValue[0];
            aLink.answer(find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES),
                    concat(id, load(id, Arrays.copyOfRange(aValue, 1, aValue.length))));
        } else if (uuid.equals(GattUuid.CASIO_MULTIPLE_ALL_FEATURES.getUuid()) && aValue.length >= 2) {
            onMultipleRequest(aLink, aValue);
        } else if (uuid.equals(GattUuid.CASIO_DATA_REQUEST_SP.getUuid()) && aValue.length > 0) {
            onDataRequest(aLink, aValue);
        } else if (uuid.equals(GattUuid.CASIO_CONVOY.getUuid())) {
            onConvoy(aLink, aValue);
        }
    }

    /** [operation (0 read, 1 write), count, (id, length, data...)...] */
    private void onMultipleRequest(Link aLink, byte[] aValue) {
        final boolean isRead = aValue[0] == 0;
        int offset = 2;
        for (int i = 0; i < (aValue[1] & 0xFF) && offset + 1 < aValue.length; i++) {
            final byte id = aValue[offset];
            final int length = aValue[offset + 1] & 0xFF;
            final byte[] data = Arrays.copyOfRange(aValue, offset + 2, Math.min(offset + 2 + length, aValue.length));
            offset += 2 + length;
            if (isRead) {
                aLink.notify(find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_ALL_FEATURES), concat(id, load(id, data)));
            } else {
                store(id, data);
                aLink.notify(find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_MULTIPLE_ALL_FEATURES),
                        new byte[]{id, 0, (data.length > 0) ? data[0] : 0});
            }
        }
    }

    /**
     * Data Request SP [command, category, length (3), unit (2)] from the phone. 0 on a category the
     * watch sends asks for that many bytes of it. For a transfer of data to the watch, 0 opens it (the
     * watch answers its start state on CASIO_CONVOY, 0 = ready). With a length, the phone announced
     * the size: the watch sends its transfer parameters, takes that many bytes and ends with 4, and
     * the phone's 4 closes it. Without one, 7 or 8 confirm a sector (after the last one the watch
     * confirms all data with 9); 9 closes it (the watch ends the transaction with 4); any other
     * command ends it.
     */
    private void onDataRequest(Link aLink, byte[] aValue) {
        final byte command = aValue[0];
        final int length = (aValue.length >= 5) ? ((aValue[2] & 0xFF) | ((aValue[3] & 0xFF) << 8) | ((aValue[4] & 0xFF) << 16)) : 0;
        if (aValue.length > 1 && (aValue[1] == LOG_PREPARE || aValue[1] == LOG_HEADER || aValue[1] == LOG_DATA)) {
            onLogRequest(aLink, command, aValue[1], length, (aValue.length >= 7) ? ((aValue[5] & 0xFF) | ((aValue[6] & 0xFF) << 8)) : 0);
        } else if (command == DRSP_START_TRANSACTION && aValue.length > 1 && CATEGORIES_FROM_WATCH.contains(aValue[1] & 0xFF)) {
            // a transfer from the watch of that many bytes: the watch sends what it holds for the category
            sendData(aLink, (aValue[1] & 0xFF), length);
        } else if (command == DRSP_START_TRANSACTION && aValue.length > 1 && aValue[1] == GROUP_CATEGORY) {
            // a group opens: the watch is ready and starts it; each transfer of the group follows
            mGroupOpen = true;
            mTransferCategory = GROUP_CATEGORY;
            aLink.notify(convoy(), new byte[]{CONVOY_START_STATE, 0, 0});
            aLink.notify(dataRequest(), dataRequestValue(DRSP_START_TRANSACTION));
        } else if (command == DRSP_END_TRANSACTION && aValue.length > 1 && aValue[1] == GROUP_CATEGORY) {
            mGroupOpen = false;
            mTransferCategory = GROUP_CATEGORY;
            aLink.notify(dataRequest(), dataRequestValue(DRSP_END_TRANSACTION));
        } else if (command == DRSP_START_TRANSACTION) {
            mTransferCategory = (aValue.length > 1) ? aValue[1] : 0;
            mTransferOpen = true;
            mTransferSized = length > 0;
            mTransferRemaining = length;
            mSector.reset();
            mTransferData.reset();
            aLink.notify(convoy(), new byte[]{CONVOY_START_STATE, 0, 0});
            if (mTransferSized || mGroupOpen || (mTransferCategory & 0xFF) == CATEGORY_CEP || CATEGORIES_LLE.contains(mTransferCategory & 0xFF)) {
                // the watch sends its transfer parameters at once (else it waits to be asked)
                sendCurrentParameter(aLink);
            }
        } else if (command == DRSP_END_TRANSACTION && aValue.length > 1 && aValue[1] == SETTINGS_READ_CATEGORY && mNewSoftware) {
            mTransferOpen = false;
            mHandler.postDelayed(this::restart, RESTART_MS);
        } else if (!mTransferOpen) {
            return;
        } else if (command == DRSP_CONFIRM_SECTOR || command == DRSP_CONFIRM_SECTOR_MORE) {
            if (mTransferRemaining <= 0) {
                aLink.notify(dataRequest(), dataRequestValue(DRSP_CONFIRM_ALL_DATA));
            }
        } else if (command == DRSP_CONFIRM_ALL_DATA || (command == DRSP_END_TRANSACTION && mTransferSized)) {
            mTransferOpen = false;
            synchronized (this) {
                mReceived.put(mTransferCategory & 0xFF, mTransferData.toByteArray());
                mNewSoftware |= CATEGORIES_WATCH_SOFT.contains(mTransferCategory & 0xFF);
            }
            if (command == DRSP_CONFIRM_ALL_DATA) {
                aLink.notify(dataRequest(), dataRequestValue(DRSP_END_TRANSACTION));
            }
        } else {
            mTransferOpen = false;
        }
    }

    /**
     * A packet on CASIO_CONVOY while a transfer is open: the data information sets how many bytes
     * come (the watch asks for them with Data Request SP 0); each sector of data comes inverted,
     * followed by its CRC (low byte first); the watch keeps the data of a sector whose CRC matches
     * and confirms it with Data Request SP 7 (a bad sector is not confirmed).
     */
    private void onConvoy(Link aLink, byte[] aValue) {
        if (mLogOpen && aValue.length > 0) {
            // log transfer: the watch answers the phone's start state with its own and starts the
            // transaction, takes connection parameters (answering with them), and tells its transfer parameters
            if (aValue[0] == CONVOY_START_STATE) {
                aLink.notify(convoy(), new byte[]{CONVOY_START_STATE, 0, 0});
                aLink.notify(dataRequest(), dataRequestValue(DRSP_START_TRANSACTION, (byte) LOG_PREPARE));
            } else if (aValue[0] == CONVOY_CONNECTION_PARAMETER) {
                aLink.notify(convoy(), aValue);
            } else if (aValue[0] == CONVOY_CURRENT_PARAMETER) {
                sendCurrentParameter(aLink);
            }
            return;
        }
        if (!mTransferOpen || aValue.length == 0) {
            return;
        }
        if (aValue[0] == CONVOY_AIR_DATA_INFORMATION && mTransferCategory == NORDIC_FIRMWARE_CATEGORY) {
            mTransferOpen = false;
            startBootloader();
        } else if (aValue[0] == CONVOY_AIR_DATA_INFORMATION && aValue.length >= 9) {
            mTransferRemaining = ByteBuffer.wrap(aValue, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            mSector.reset();
            aLink.notify(dataRequest(), dataRequestValue(DRSP_START_TRANSACTION));
        } else if (aValue[0] == CONVOY_AIR_DATA && mTransferSized) {
            mTransferData.write(aValue, 1, aValue.length - 1);
            if (mTransferData.size() >= mTransferRemaining) {
                aLink.notify(dataRequest(), dataRequestValue(DRSP_END_TRANSACTION));
            }
        } else if (aValue[0] == CONVOY_AIR_DATA) {
            mSector.write(aValue, 1, aValue.length - 1);
            final int sector = (int) Math.min(SECTOR_SIZE, mTransferRemaining);
            if (mSector.size() >= sector + SECTOR_CHECK_SIZE) {
                final byte[] block = mSector.toByteArray();
                mSector.reset();
                final int crc = CalcCrcApi.crc(sector, block);
                if (block[sector] == (byte) crc && block[sector + 1] == (byte) (crc >> 8)) {
                    for (int i = 0; i < sector; i++) {
                        mTransferData.write(~block[i]);
                    }
                    mTransferRemaining -= sector;
                    aLink.notify(dataRequest(), dataRequestValue(DRSP_CONFIRM_SECTOR));
                }
            }
        } else if (aValue[0] == CONVOY_FAIL_REASON) {
            mTransferOpen = false;
        }
    }

    /**
     * Sends the data held for a category (zeros where nothing was ever transferred) in MTU-sized
     * packets on CASIO_CONVOY. Asked without a length, the watch first announces the size of what it
     * holds with Data Request SP 0; the phone ends the transfer once it has it all.
     */
    private void sendData(Link aLink, int aCategory, int aLength) {
        final byte[] held;
        synchronized (this) {
            held = mReceived.get(aCategory);
        }
        final int length = (aLength > 0 || held == null) ? aLength : held.length;
        if (aLength == 0) {
            aLink.notify(dataRequest(), new byte[]{DRSP_START_TRANSACTION, (byte) aCategory, (byte) length, (byte) (length >> 8), (byte) (length >> 16), 0, 0});
        }
        final byte[] data = Arrays.copyOf((held == null) ? new byte[0] : held, length);
        for (int offset = 0; offset < data.length; offset += TRANSFER_MTU) {
            aLink.notify(convoy(), Arrays.copyOfRange(data, offset, Math.min(offset + TRANSFER_MTU, data.length)));
        }
    }

    /**
     * Log and point memory: 0x0E with 0 opens the transfer (the watch waits for the phone's start
     * state), with any other command closes it. A read of the headers sends all blocks, then
     * confirms all data with 9; a read of 0x10 sends a block and confirms the sector with 7, and the
     * next one after the phone's 7, until the last is confirmed with 9.
     */
    private void onLogRequest(Link aLink, byte aCommand, byte aCategory, int aAddress, int aLength) {
        if (aCategory == LOG_PREPARE) {
            mLogOpen = aCommand == DRSP_START_TRANSACTION;
        } else if (aCommand == DRSP_START_TRANSACTION) {
            mLogCategory = aCategory;
            mLogAddress = aAddress;
            mLogRemaining = aLength;
            aLink.notify(dataRequest(), dataRequestValue(DRSP_START_TRANSACTION, aCategory));
            do {
                sendLogBlock(aLink);
            } while (aCategory == LOG_HEADER && mLogRemaining > 0);
            aLink.notify(dataRequest(), dataRequestValue((aCategory == LOG_HEADER) ? DRSP_CONFIRM_ALL_DATA : DRSP_CONFIRM_SECTOR, aCategory));
        } else if (aCommand == DRSP_CONFIRM_SECTOR && aCategory == mLogCategory && mLogRemaining > 0) {
            sendLogBlock(aLink);
            aLink.notify(dataRequest(), dataRequestValue(DRSP_CONFIRM_SECTOR, aCategory));
        } else if (aCommand == DRSP_CONFIRM_SECTOR && aCategory == mLogCategory) {
            aLink.notify(dataRequest(), dataRequestValue(DRSP_CONFIRM_ALL_DATA, aCategory));
        }
    }

    /** The next block of the log memory read: 256 bytes from the address (zeros past what was recorded), inverted, with the CRC of the bytes. */
    private void sendLogBlock(Link aLink) {
        final byte[] memory;
        synchronized (this) {
            memory = mReceived.getOrDefault(LOG_DATA, new byte[0]);
        }
        final byte[] block = new byte[LOG_BLOCK + SECTOR_CHECK_SIZE];
        for (int i = 0; i < LOG_BLOCK && mLogAddress + i < memory.length; i++) {
            block[i] = memory[mLogAddress + i];
        }
        final int crc = CalcCrcApi.crc(LOG_BLOCK, block);
        for (int i = 0; i < LOG_BLOCK; i++) {
            block[i] = (byte) ~block[i];
        }
        block[LOG_BLOCK] = (byte) crc;
        block[LOG_BLOCK + 1] = (byte) (crc >> 8);
        for (int offset = 0; offset < block.length; offset += TRANSFER_MTU - 1) {
            aLink.notify(convoy(), concat(CONVOY_AIR_DATA, Arrays.copyOfRange(block, offset, Math.min(offset + TRANSFER_MTU - 1, block.length))));
        }
        mLogAddress += LOG_BLOCK;
        mLogRemaining -= LOG_BLOCK;
    }

    /** The watch's transfer parameters: MTU, sector size, no sector written yet, area 0. */
    private void sendCurrentParameter(Link aLink) {
        final ByteBuffer value = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        value.put(CONVOY_CURRENT_PARAMETER).putShort((short) TRANSFER_MTU).putInt(SECTOR_SIZE).putInt(0).put((byte) 0).putShort((short) TRANSFER_MTU);
        aLink.notify(convoy(), value.array());
    }

    private byte[] dataRequestValue(byte aCommand) {
        return dataRequestValue(aCommand, mTransferCategory);
    }

    private static byte[] dataRequestValue(byte aCommand, byte aCategory) {
        return new byte[]{aCommand, aCategory, 0, 0, 0, 0, 0};
    }

    private BluetoothGattCharacteristic convoy() {
        return find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_CONVOY);
    }

    private BluetoothGattCharacteristic dataRequest() {
        return find(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_DATA_REQUEST_SP);
    }

    /** The watch records data of a Data Request SP category (a log, as its wearer makes it), which a transfer from the watch sends. */
    public synchronized void record(int aCategory, byte[] aData) {
        mReceived.put(aCategory & 0xFF, aData.clone());
    }

    /** The data of the last finished transfer to the watch of a Data Request SP category (null if none). */
    public synchronized byte[] getReceivedData(int aCategory) {
        final byte[] data = mReceived.get(aCategory & 0xFF);
        return (data == null) ? null : data.clone();
    }

    private static byte[] concat(byte aHead, byte[] aTail) {
        final byte[] ret = new byte[aTail.length + 1];
        ret[0] = aHead;
        System.arraycopy(aTail, 0, ret, 1, aTail.length);
        return ret;
    }

    /**
     * One connection: passes every GATT event on to the phone's callback, and lets the watch act on
     * what the phone wrote.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mPhone;
        /** The kind of connection that the watch gives back when this link (the one after a restart) ends. */
        private byte[] mKindBefore;

        Link(BluetoothGatt aGatt, BluetoothGattCallback aPhone) {
            mGatt = aGatt;
            mPhone = aPhone;
        }

        /** Notifies the phone, if it enabled notifications of that characteristic. */
        void notify(final BluetoothGattCharacteristic aCharacteristic, final byte[] aValue) {
            final BluetoothGattDescriptor ccc = aCharacteristic.getDescriptor(GattUuid.CCC.getUuid());
            if (ccc == null || ccc.getValue() == null || Arrays.equals(ccc.getValue(), BleConstants.DISABLE_NOTIFICATION_VALUE)) {
                return;
            }
            answer(aCharacteristic, aValue);
        }

        /** Sends the value to the phone whatever its notification setting (the answer to a read request). */
        void answer(final BluetoothGattCharacteristic aCharacteristic, final byte[] aValue) {
            mHandler.post(() -> {
                if (shadowOf(mGatt).isConnected()) {
                    mPhone.onCharacteristicChanged(mGatt, aCharacteristic, aValue.clone());
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (mLinks) {
                    mLinks.remove(this);
                }
                if (mKindBefore != null) {
                    store(BLE_FEATURES, mKindBefore);
                }
                shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, mDevice);
            }
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWrite(this, characteristic, characteristic.getValue());
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            mPhone.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mPhone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mPhone.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            mPhone.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mPhone.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            mPhone.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            mPhone.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            mPhone.onReliableWriteCompleted(gatt, status);
        }
    }
}
