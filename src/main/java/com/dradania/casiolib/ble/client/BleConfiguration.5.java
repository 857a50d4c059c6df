package com.dradania.casiolib.ble.client;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class runs single configuration steps against one connected watch. Each step ends by
 * posting its own message code to mHandler, or 999 on failure or timeout.
 */
public class BleConfiguration
{
    /**
     * 20 000 ms. A step whose callback has not arrived by then is reported as 999.
     */
    private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);
    private final BluetoothDevice mDevice;
    private final ConnectWatchClient mConnectWatchClient;
    private final GattClientService mGattClientService;
    private final CasioLibUtil.DeviceType mDeviceType;
    private final boolean mIsNewConnect;
    /**
     * This stays -1 unless it is assigned, and it is passed unchanged to the analytics status
     * update.
     */
    private int mWfsBlefKindsOfConnection = -1;
    private ConfigurationHandlerBase mHandler;

    /**
     * 歩数補正
     */
    public void requestReturnRewriteStepCountData()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData()");

        // Unsupported or unknown device types post 204, the same code as success, so the sequence
        // moves on without a write.
        if(mDeviceType == null || !mDeviceType.isNeedRewriteStepCountDataOnUpdateAirDataSotbWatchSoft()) {
            // Failed/ Abort
            mHandler.sendEmptyMessage(204);
            return;
        }
        WatchInfo watchInfo = getWatchInfo();
        // リモート値取得時間
        long dataTime = watchInfo.getTime(WatchInfo.TimeDataType.GET_REWRITE_STEP_COUNT_DATA_TIME);
        // リモート値
        byte[] rewriteStepCountDataValue =
                watchInfo.getRemoteValueCache().get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_REWRITE_STEP_COUNT_DATA);
        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime=" + dataTime +
                ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(
                rewriteStepCountDataValue));

        TimeZone timeZone = TimeCorrectInfo.getInstance().getDefaultTimeZone();

        // リモート値取得時間
        Calendar dataDateTime = TimeCorrectInfo.getCommonCalendar(timeZone, dataTime);

        // 現在時間
        Calendar currentDateTime = TimeCorrectInfo.getCommonCalendar(timeZone, TimeCorrectInfo.getInstance().currentTimeMillis());
        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() dataTime="
                + CasioLibUtil.toString(dataDateTime) + ", current=" +
                CasioLibUtil.toString(currentDateTime));
        // Both times are cut to midnight so that shiftDays counts calendar dates, not 24-hour
        // spans. For example, data read at 23:50 and a current time of 00:10 the next day are 20
        // minutes apart, yet they give shiftDays = 1.
        dataDateTime.set(Calendar.MILLISECOND, 0);
        dataDateTime.set(Calendar.SECOND, 0);
        dataDateTime.set(Calendar.MINUTE, 0);
        dataDateTime.set(Calendar.HOUR_OF_DAY, 0);
        currentDateTime.set(Calendar.MILLISECOND, 0);
        currentDateTime.set(Calendar.SECOND, 0);
        currentDateTime.set(Calendar.MINUTE, 0);
        currentDateTime.set( Calendar.HOUR_OF_DAY, 0);
        long oneDayTimeMillis = TimeUnit.DAYS.toMillis(1);
        // 日付の差分
        int shiftDays = (int) ((currentDateTime.getTimeInMillis() - dataDateTime.getTimeInMillis()) / oneDayTimeMillis);

        // リモート値書き換え
        rewriteStepCountDataValue = RemoteCasioWatchFeaturesService.
                getRewriteStepCountDataValue(rewriteStepCountDataValue, shiftDays);

        Log.d(Log.Tag.BLUETOOTH, "requestReturnRewriteStepCountData() shiftDays=" + shiftDays +
                ", rewriteStepCountDataValue=" + CasioLibUtil.toHexString(rewriteStepCountDataValue));
        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(204);
            return;
        }

        // This blocks the calling thread for 2000 ms before the listener is added and the value is
        // written.
        SystemClock.sleep(2000);
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnRewriteStepCountData() wait 2000ms is finished.");

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteRewriteStepCountData(int status) {
                // The listener removes itself on its first result, so a later write result is not
                // taken as this request's answer. Removing 999 cancels the pending timeout before
                // the outcome is posted.
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(204);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReturnRewriteStepCountData()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.writeCasioRewriteStepCountData(rewriteStepCountDataValue);

        // タイムアウトを計る
        if(!mHandler.hasMessages(204)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * 潮位アプリでの設定
     *
     * @param tideSettingsValue 潮位設定値 リモート値
     */
    public void requestReturnTideDataAppSetting(byte[] tideSettingsValue)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting()");

        if(mDeviceType == null || !mDeviceType.isEnableTideData()) {
            // Failed/ Abort
            mHandler.sendEmptyMessage(205);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() tideSettingsValue=" +
                CasioLibUtil.toHexString(tideSettingsValue));

        int dataNo = RemoteCasioWatchFeaturesService.getTideDataDataNoOnTideSettings(tideSettingsValue);

        // Only data number 0x0004 leads to a write. Every other value ends the step with 205, the
        // same code as completion.
        if(dataNo != 0x0004) {
            // abort
            mHandler.sendEmptyMessage(205);
            return;
        }
        SystemClock.sleep(2000);
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReturnTideDataAppSetting() wait 2000ms is finished.");

        final int harborsId = RemoteCasioWatchFeaturesService.
                getTideDataAppHarborsIdOnTideSettings(tideSettingsValue);

        new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeTideData(harborsId,
                Arrays.copyOfRange(tideSettingsValue, 1, tideSettingsValue.length), true, new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "requestReturnTideDataAppSetting() onFinish success=" + success +
                        ", harborsId=" + harborsId);
                // 205 is posted whether or not the write succeeded, so a failed tide write does
                // not stop the sequence.
                mHandler.sendEmptyMessage(205);
            }
        });


    }

    public void notifyAnalyticsDEXDataReceived()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - notifyAnalyticsDEXDataReceived()");
        mGattClientService.notifyAnalyticsDEXDataReceived(mDevice);
    }

    public void requestDEXData()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestGetDEXData()");

        mGattClientService.notifyDEXDataRequested(mDevice);
        // 210 is posted right after the notification, without waiting for any reply.
        mHandler.sendEmptyMessage(210);
    }

    /**
     * DEXデータの書き込み
     *
     * @param dexDataValue リモート値
     */
    public void requestWriteDEXData(byte[] dexDataValue)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDEXData()");

        if(mDeviceType == null) {
            // Failed
            mHandler.sendEmptyMessage(212);
            return;
        }
        Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() aDEXDataValue=" + CasioLibUtil.toHexString(
                dexDataValue));

        // Only an exact 77-byte value is written. Any other length ends with 212 without a write.
        // A null array throws here.
        if(dexDataValue.length != 77) {
            // Failed
            mHandler.sendEmptyMessage(212);
            return;
        }

        new WatchDataWriter(mGattClientService, mConnectWatchClient, null).writeDEXData(dexDataValue, new IOnFinishListener() {
            @Override
            public void onFinish(boolean success) {
                Log.d(Log.Tag.BLUETOOTH, "requestWriteDEXData() onFinish success=" + success);

                // 212 is posted on both success and failure, so the caller cannot tell the outcome
                // from this code.
                mHandler.sendEmptyMessage(212);
            }
        });

    }

    //region ●CASIO Watch Features Service
    /**
     * バージョン情報の問い合わせ
     * @see RemoteCasioWatchFeaturesService#readCasioVersionInformation()
     */
    public void requestReadCwfsVersionInformation()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsVersionInformation()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(37);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(int status, byte[] value) {
                Log.d(Log.Tag.BLUETOOTH, "onReadVersionInformation value=" + Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The remote value cache is stored in WatchInfo before the result is posted,
                    // so the handler sees the value just read.
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    // The value is copied so that the message payload does not share the
                    // callback's array.
                    Message message = mHandler.obtainMessage(37, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioVersionInformation();

        // Armed only if 37 is not already queued, so a result delivered during the read is not
        // followed by a timeout.
        if(!mHandler.hasMessages(37)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * DSTのバージョン情報を書き込む
     * @param version DSTのバージョン情報
     * @see #requestWriteCwfsVersionInformation(byte[])
     * @see RemoteCasioWatchFeaturesService#writeCasioVersionInformation(byte[])
     */
    public void requestWriteCwfsVersionInformation(int version)
    {
        // This is a one-byte buffer that DST_VERSION.setVersion fills before the shared write path
        // sends it.
        byte[] versionInformationValue = new byte[1];
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(
                versionInformationValue, version);
        requestWriteCwfsVersionInformation(versionInformationValue);
    }

    /**
     * バージョン情報の書き込み
     * @param versionInformationValue バージョン情報
     * @see RemoteCasioWatchFeaturesService#writeCasioVersionInformation(byte[])
     */
    public void requestWriteCwfsVersionInformation(byte[] versionInformationValue)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsVersionInformation() value=" +
                Arrays.toString(versionInformationValue));

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(38);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteVersionInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The cache is refreshed only on a successful write and before 38 is posted.
                    getWatchInfo().setRemoteValueCache(mConnectWatchClient.getRemoteValueCache());
                    mHandler.sendEmptyMessage(38);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.writeCasioVersionInformation(versionInformationValue);

        if(!mHandler.hasMessages(38)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }

    }

    /**
     * ALL Featuresの通知設定
     * @param isToOn 通知をONにするならtrue, OFFにするならfalse
     * @see RemoteCasioWatchFeaturesService#writeEnabledAllFeaturesNotification(boolean)
     */
    public void requestWriteCwfsAfCcc(final boolean isToOn) {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable=" + isToOn);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(39);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAllFeaturesCcc(int status) {
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(39);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        // BondStateを確認する
        int state = BluetoothDevice.BOND_NONE;
        // From Android 12 (API 31), reading the bond state needs BLUETOOTH_CONNECT. Without that
        // grant, the device is treated as not bonded instead of being queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mGattClientService.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.w(Log.Tag.BLUETOOTH, "Need BLUETOOTH_CONNECT permission.");
                state = BluetoothDevice.BOND_NONE;
            } else {
                state = mConnectWatchClient.getDevice().getBondState();
            }
        } else {
            state = mConnectWatchClient.getDevice().getBondState();
        }

        // 対応機種では、ボンディング済みの場合のみ送信処理を行う
        if (isMoreThanAndroid12() && service.getDeviceType().isUseNordicBleFirmAirData()) {
            if (isBonded(state)) {
                service.writeEnabledAllFeaturesNotification(isToOn);
            }
        }
        else {
            service.writeEnabledAllFeaturesNotification(isToOn);
        }

        // タイムアウトを計る
        if(!mHandler.hasMessages(39)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * MULTIPLE ALL Featuresの通知設定
     *
     * @param isToOn 通知をONにするならtrue, OFFにするならfalse
     * @see RemoteCasioWatchFeaturesService#writeEnabledMultipleAllFeaturesNotification(boolean)
     */
    public void requestWriteCwfsMafCcc(boolean isToOn)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCwfsMafCcc() enable=" + isToOn);

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(40);
            return;
        }

        // A watch without Multiple All Features ends this step with 40, the same code as success,
        // and nothing is written.
        if(mConnectWatchClient.getCasioMultipleAllFeaturesServer() == null) {
            Log.d(Log.Tag.BLUETOOTH, "cancel requestWriteCwfsMafCcc() Multiple All Features is not supported.");
            mHandler.sendEmptyMessage(40);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteMultipleAllFeaturesCcc(int status) {
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(40);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteCwfsMafCcc()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.writeEnabledMultipleAllFeaturesNotification(isToOn);

        // Same ordering as the other requests: listener first, then the write, then the timeout if
        // no result is queued yet.
        if(!mHandler.hasMessages(40)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }

    /**
     * Location Indicatorの読み込み
     * @see RemoteCasioWatchFeaturesService#readCasioLocationIndicator()
     */
    public void requestReadCwfsLi()
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestReadCwfsLi()");

        final RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(41);
            return;
        }

        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadLocationIndicator(int status, int command) {
                Log.d(Log.Tag.BLUETOOTH, "onReadDstFlag command=" + command);
                service.removeListener(this);
                mHandler.removeMessages(999);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The command int is boxed into the message's obj field.
                    Message message = mHandler.obtainMessage(41, command);
                    mHandler.sendMessage(message);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestReadCwfsLi()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

        service.readCasioLocationIndicator();

        if(!mHandler.hasMessages(41)) {
            mHandler.sendEmptyMessageDelayed(999, TIMEOUT_TIME);
        }
    }
    //endregion ● CASIO Watch Features Service

    /**
     * フラグによりDSTデータを作成し返す
     *
     * @param hasSelectionData
     *            装着地域を含むか
     * @return DSTデータ
     */
    private List<byte[]> getDstData(boolean hasSelectionData) {
        List<byte[]> result = new ArrayList<byte[]>();
        // DST Rules情報は必ず返す
        DstRules rules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        int rulesSize = rules.getSize();
        for (int i = 0; i < rulesSize; i++) {
            result.add(rules.getData(i));
        }
        if (hasSelectionData) {
            // DST Selections情報が必要な場合、連結して返す
            DstSelections sels = CasioLib.getInstance().getAirData().getDstInfo()
                    .getDstSelections();
            byte[] tmp = new byte[0];
            int selectionsSize = sels.getSize();
            for (int i = 0; i < selectionsSize; i++) {
                byte[] selData = sels.getData(i);
                // 20バイトを超える場合、保持していたデータを追加し、新しく保持する。
                if ((tmp.length + selData.length) <= 20) {
                    int length = tmp.length;
                    tmp = Arrays.copyOf(tmp, length + selData.length);
                    System.arraycopy(selData, 0, tmp, length, selData.length);
                } else {
                    result.add(tmp);
                    tmp = selData;
                }
                // 最終要素の場合、保持していたデータを追加する。
                if (i == selectionsSize - 1 && tmp.length > 0) {
                    result.add(tmp);
                }
            }
        }

        return result;
    }

    /**
     * Convoy DataによるDSTデータの送信
     * @param hasSelectionData DST Selections Dataも送信する場合true
     * @see WatchFeaturesService#sendConvoyData(android.bluetooth.BluetoothDevice, byte, java.util.List, com.dradania.casiolib.ble.server.WatchFeaturesService.ISendConvoyDataListener)
     */
    public void requestSendDstData(boolean hasSelectionData)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData=" +
                hasSelectionData);

        // A missing GATT server or Watch Features Service ends the step with 100, the same code as
        // a successful send.
        GattServerService gattServerService = mGattClientService.getGattServerService();
        if(gattServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattServerService.");
            mHandler.sendEmptyMessage(100);
            return;
        }

        WatchFeaturesService watchFeaturesService = gattServerService.getWatchFeaturesService();
        if(watchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(100);
            return;
        }

        List<byte[]> list = getDstData(hasSelectionData);
        watchFeaturesService.sendConvoyData(mDevice, (byte) 2, list, new WatchFeaturesService.ISendConvoyDataListener() {
            @Override
            public void onSendConvoyData(boolean success) {
                // Send failures report 999, not 100, so they stop the sequence through the
                // handler's failure path.
                if(success) {
                    mHandler.sendEmptyMessage(100);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });

    }

    /**
     * Convoy Data Characteristicに書き込みによるDSTデータの送信
     * @param hasSelectionData DST Selections Dataも送信する場合true
     * @see RemoteCasioWatchFeaturesService#writeConvoyData(byte, java.util.List, com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.IWriteConvoyDataListener)
     */
    public void requestWriteDstData(boolean hasSelectionData)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData=" +
                hasSelectionData);

        // A missing service ends with 101, the same code as success. Only a failed convoy write
        // reports 999.
        RemoteCasioWatchFeaturesService service = mConnectWatchClient.getCasioWatchFeaturesService();
        if(service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(101);
            return;
        }

        service.writeConvoyData((byte) 2, getDstData(hasSelectionData), new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(boolean success) {
                if (success) {
                    mHandler.sendEmptyMessage(101);
                } else {
                    Log.w(Log.Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
                    mHandler.sendEmptyMessage(999);
                }
            }
        });
    }

    /**
     * Google Analytics Dataの時計からスマートフォンへの転送
     * @param timeoutTime タイムアウトの種類
     * @param aIsForce 1日1回の転送制限を無視する場合true
     */
    public void requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType timeoutTime, boolean aIsForce)
    {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time=" + timeoutTime + ", force=" + aIsForce);

        final ConvoyDataReceiveServer server = mConnectWatchClient.getConvoyDataReceiveServer();
        if(server == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(102);
            return;
        }

        // A forced request skips the once-a-day check.
        if(!aIsForce) {
            // 既に本日転送済みか判定
            boolean isToday = isToday(getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay());
            if(isToday) {
                Log.d(Log.Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
                mHandler.sendEmptyMessage(102);
                return;
            }
        }

        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo watchGoogleAnalyticsInfo) {
                server.removeListener(this);
                // A null result means no analytics data. WatchInfo is left untouched, and 102
                // still carries null to the handler.
                if(watchGoogleAnalyticsInfo != null) {
                    WatchInfo watchInfo = getWatchInfo();
                    watchGoogleAnalyticsInfo.updateWatchStatusData(mGattClientService,
                            watchInfo, mWfsBlefKindsOfConnection, mIsNewConnect);

                    // Only unforced transfers record the time, so a forced transfer does not use
                    // up the day's single transfer.
                    if(!aIsForce) {
                        // Google Analyticsデータの最終取得時刻更新
                        watchInfo.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
                        mGattClientService.updateWatchInfo(watchInfo);
                    }
                }
                Message message = mHandler.obtainMessage(102, watchGoogleAnalyticsInfo);
                mHandler.sendMessage(message);
            }
        });

        // The listener is added before this check. A null device type still ends the step with 102
        // and starts no transfer.
        if(mDeviceType == null) {
            Log.w(Log.Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
            mHandler.sendEmptyMessage(102);
            return;
        }
        server.startDataTransfer(mDeviceType.getGoogleAnalyticsDataType(), timeoutTime);
    }

}
