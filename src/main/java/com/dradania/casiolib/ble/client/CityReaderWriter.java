/*
 * Reads home-time and world-time city settings from a watch's cached characteristic values, and
 * writes DST and city changes back to the watch over GATT. The public getters resolve a DeviceType
 * and pick a DstWatchStateValuesCreator builder that decodes the cache. Each writer runs an
 * asynchronous sequence under a connection-process token: it starts a DST transaction, reads the
 * current watch state in raw or reader form, builds new values, writes them and ends the
 * transaction. Every step reports back as a Message to one Handler on the service's main looper,
 * whose what code selects the next step. The sequence ends with IWriteCallback.onWrite, which also
 * releases the token.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.DSTCityInfo.DSTSetting;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessToken;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenTask;
import com.dradania.casiolib.ble.client.ConnectWatchClient.ConnectionProcessTokenType;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValues;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReader;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnReadDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * CASIO製品の都市情報を読み取り、書き込みするためのクラス
 * @hide
 */
public final class CityReaderWriter {

    // トークン名
    private static final String TOKEN_NAME_READ_WT = "READ_WT";

    /**
     * Both writeWTCity overloads request their token under this same name, so a single-city write
     * and a five-city write share one name.
     */
    private static final String TOKEN_NAME_WRITE_WT = "WRITE_WT";
    /**
     * Token name used only by writeHTDst.
     */
    private static final String TOKEN_NAME_WRITE_HT_DST = "WRITE_HT_DST";
    /**
     * Token name used by the writeReplaceHTWT overload that takes a city number; the other
     * overload delegates to it.
     */
    private static final String TOKEN_NAME_REPLACE_HTWT = "REPLACE_HTWT";

    /**
     * The class has only static members and nested types, so the constructor stays private and is
     * never called.
     */
    private CityReaderWriter()
    {

    }

    /**
     * 時計内部のホームタイムに設定されている都市情報を取得。
     * @param aClient GATT接続したクライアント
     * @return 都市情報(ホームタイム情報)
     */
    public static DSTCityInfo getHTCity(ConnectWatchClient aClient)
    {
        // Reads from the client's RemoteValueCache, so the result reflects what was last cached
        // and does not start any GATT traffic; a null device type is handled by the private
        // overload.
        return getHTCity(aClient.getRemoteValueCache(), aClient.getDeviceType());
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を取得。
     * @param aClient GATT接続したクライアント
     * @return 都市情報(ワールドタイム情報)
     */
    public static DSTCityInfo getWTCity(ConnectWatchClient aClient)
    {
        // Goes through the two-argument private overload, which fixes the city number at 1.
        return getWTCity(aClient.getRemoteValueCache(), aClient.getDeviceType());
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を、都市番号を指定して取得
     *
     * ５シティ系の機種向けの情報です。
     * @param aCityNum ワールドタイムの都市番号
     * @param aClient GATT接続したクライアント
     * @return aCityNum に指定した都市情報
     */
    public static DSTCityInfo getWTCity(ConnectWatchClient aClient, int aCityNum)
    {
        // aCityNum takes effect only on five-city or two-city device types; for every other type
        // the private overload ignores it.
        return getWTCity(aClient.getRemoteValueCache(), aClient.getDeviceType(), aCityNum);
    }

    /**
     * 時計内部のホームタイムに設定されている都市情報を取得。
     * @param aWatchInfo 時計情報
     * @return 都市情報(ホームタイム情報)
     */
    public static DSTCityInfo getHTCity(WatchInfo aWatchInfo)
    {
        // A null WatchInfo gives null instead of an exception, so callers must check the result.
        if (aWatchInfo == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(WatchInfo) aWatchInfo=null");
            return null;
        }

        // The device type is looked up from the advertised device name, and the lookup can come
        // back null; without a type no decoder can be chosen.
        DeviceType deviceType = DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (deviceType == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(WatchInfo) deviceType=null");
            return null;
        }

        // Reads from the WatchInfo's cache, not from a live connection, so this works without a
        // ConnectWatchClient.
        return getHTCity(aWatchInfo.getRemoteValueCache(), deviceType);
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を取得。
     * @param aWatchInfo 時計情報
     * @return 都市情報(ワールドタイム情報)
     */
    public static DSTCityInfo getWTCity(WatchInfo aWatchInfo)
    {
        // Same guard as getHTCity(WatchInfo): a null argument is logged and yields null.
        if (aWatchInfo == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo) aWatchInfo=null");
            return null;
        }

        // Resolves the type from the device name; a name that does not resolve ends the call with
        // null below.
        DeviceType deviceType = DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (deviceType == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo) deviceType=null");
            return null;
        }

        // Goes through the two-argument private overload, which reads city number 1.
        return getWTCity(aWatchInfo.getRemoteValueCache(), deviceType);
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を、都市番号を指定して取得。
     *
     * ５シティ系の機種向けの情報です
     * @param aCityNum ワールドタイムの都市番号
     * @param aWatchInfo 時計情報
     * @return aCityNum に指定した都市情報
     */
    public static DSTCityInfo getWTCity(WatchInfo aWatchInfo, int aCityNum)
    {
        // A null WatchInfo or an unresolved device type ends the call with null before the city
        // number is used.
        if (aWatchInfo == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo, int) aWatchInfo=null");
            return null;
        }

        DeviceType deviceType = DeviceType.getDeviceType(aWatchInfo.getDeviceName());
        if (deviceType == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(WatchInfo, int) deviceType=null");
            return null;
        }

        // Passes aCityNum through unchanged; its range is not checked here.
        return getWTCity(aWatchInfo.getRemoteValueCache(), deviceType, aCityNum);
    }

    /**
     * 時計内部のホームタイムに設定されている都市情報を取得。
     * @param aRemoteValueCache 時計のキャッシュデータ
     * @param aDeviceType デバイスタイプ
     * @return 都市情報(ホームタイム情報)
     */
    private static DSTCityInfo getHTCity(RemoteValueCache aRemoteValueCache, DeviceType aDeviceType)
    {
        // The public client overloads pass aClient.getDeviceType() without a check, so a null type
        // can reach this point; it is logged and yields null.
        if (aDeviceType == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getHTCity(RemoteValueCache, DeviceType) aDeviceType=null");
            return null;
        }

        // Home time is decoded by one of two builders, chosen by whether the device type carries
        // city names in its DST settings. Both receive the auto-DST representation flag of the
        // type.
        if (aDeviceType.isUseCityNameOnDstSettings())
        {
            // The 5427 decoder is used when isUseCityNameOnDstSettings() is true.
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5427(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
        else
        {
            // The 5429 decoder is the fallback for every type without city names in its DST
            // settings.
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5429(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を取得。
     * @param aRemoteValueCache 時計のキャッシュデータ
     * @param aDeviceType デバイスタイプ
     * @return 都市情報(ワールドタイム情報)
     */
    private static DSTCityInfo getWTCity(RemoteValueCache aRemoteValueCache, DeviceType aDeviceType)
    {
        // デフォルトは1を参照
        return getWTCity(aRemoteValueCache, aDeviceType, 1);
    }

    /**
     * 時計内部のワールドタイムに設定されている都市情報を取得。
     * @param aRemoteValueCache 時計のキャッシュデータ
     * @param aDeviceType デバイスタイプ
     * @param aCityNum ワールドタイムの都市番号
     * @return 都市情報(ワールドタイム情報)
     */
    private static DSTCityInfo getWTCity(RemoteValueCache aRemoteValueCache, DeviceType aDeviceType, int aCityNum)
    {
        // Guards the public client overloads, which do not check the device type themselves.
        if (aDeviceType == null)
        {
            Log.e(Log.Tag.OTHER, "CityReaderWriter.getWTCity(RemoteValueCache, DeviceType, int) aDeviceType=null");
            return null;
        }

        // Five-city and two-city types share one decoder that takes the city number. Example:
        // getWTCity(client, 2) on a two-city type reaches getWTDSTCityInfo5City with aCityNum 2.
        if (aDeviceType.isUseWT5City() || aDeviceType.isUseWT2City())
        {
            // On these types the city number selects the entry, so getWTCity(client) reads entry
            // 1.
            return DstWatchStateValuesCreator.getWTDSTCityInfo5City(aCityNum, aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
        else
        {
            // The remaining types have one world-time city, so aCityNum is dropped and the same
            // choice as for home time picks the decoder.
            if (aDeviceType.isUseCityNameOnDstSettings())
            {
                return DstWatchStateValuesCreator.getWTDSTCityInfoOn5427(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
            }
            else
            {
                return DstWatchStateValuesCreator.getWTDSTCityInfoOn5429(aRemoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
            }
        }
    }

    /**
     * ConnectionProcessTokenを要求します。
     * @param aName トークン名
     * @param aClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     * @param aRunnable ConnectionProcessTokenが確定した後に呼び出されるRunnable
     */
    private static void requestConnectionProcessToken(final String aName, final ConnectWatchClient aClient, final IWriteCallback aCallback, final IConnectionProcessTokenRunnable aRunnable)
    {
        // Wraps a flow body so it runs only once the client grants a CITY_READER_WRITER token, and
        // so the token is released when the flow reports its result.
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() post name=" + aName);
        // The task is queued under type CITY_READER_WRITER with aName; run is called later with
        // the granted token, so the flow body never runs on the caller's stack here.
        aClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.CITY_READER_WRITER, aName,
                new ConnectionProcessTokenTask()
                {
                    @Override
                    protected void run(final ConnectionProcessToken aToken)
                    {
                        // Logged when the token is granted, as against the "post" log above when
                        // it was requested; the two show how long the request waited.
                        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter requestConnectionProcessToken() run name=" + aName);
                        // The runnable gets a wrapping callback instead of aCallback, so every
                        // exit from a flow that calls aFinishCallback.onWrite also gives up the
                        // token.
                        aRunnable.run(new IWriteCallback()
                        {
                            @Override
                            public void onWrite(boolean aResult)
                            {
                                // 処理が完了したのでトークンを解放
                                aToken.releaseToken();
                                // The token is released before aCallback runs, so it is no longer
                                // held by the time the caller hears the result.
                                aCallback.onWrite(aResult);
                            }
                        });
                    }

                });
    }

    /**
     * 世界時刻サービスに対象時計のDST設定を書き込みます。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     * @param aDSTSetting DST設定
     */
    public static void writeHTDst(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final DSTSetting aDSTSetting)
    {
        // Sequence: start the transaction with category byte 3, read the current state, build
        // values with new home-time DST flags, write them, then end the transaction with the same
        // category. onWrite(true) follows only once the end is confirmed.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_HT_DST, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable()
        {
            @Override
            public void run(final IWriteCallback aFinishCallback)
            {
                // The device type is read only once the token is granted, so a null type still
                // ends through aFinishCallback and releases the token.
                final DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null)
                {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeHTDst() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }

                // DSTSetting becomes two flags. Example: DST_ON gives aDstOn=true, aAuto=false;
                // AUTO gives false, true; any other value, null included, gives false, false.
                final boolean aDstOn = aDSTSetting == DSTSetting.DST_ON;
                final boolean aAuto = aDSTSetting == DSTSetting.AUTO;

                // Every helper below posts its result to this Handler, so all steps of the
                // sequence run one at a time on the service's main looper.
                final Handler handler = new Handler(aService.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // Each case handles one step's completion and either starts the next
                        // request or ends the flow; a what code with no case is ignored.
                        switch (msg.what)
                        {
                            // トランザクションスタート完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // The multiple-read mode decides whether the state comes back as a
                                // reader object or a raw byte array, and so which completion case
                                // below handles it.
                                if (aConnectWatchClient.isEnableMultiple())
                                {
                                    // The WT2City check comes first, so a type that also uses
                                    // three-letter codes still takes the two-city reader.
                                    if (deviceType.isUseWT2City())
                                    {
                                        requestReadWFSDstWatchStateReaderOnWT2City(aConnectWatchClient, this);
                                    }
                                    else if (deviceType.isUseCityNameThreeLetterCode())
                                    {
                                        requestReadWFSDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                    }
                                    else
                                    {
                                        requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                                    }
                                }
                                else
                                {
                                    // Single raw read; its result arrives as
                                    // MSG_FINISH_READ_DST_WATCH_STATE with a byte array in
                                    // msg.obj.
                                    requestReadWFSDstWatchState(aConnectWatchClient, this);
                                }
                                break;

                            // トランザクションスタートエンド完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                // This is the only point where the flow reports success; it is
                                // reached only after the end-transaction write returns
                                // GATT_SUCCESS.
                                aFinishCallback.onWrite(true);
                                break;

                            // クライアントキャラクタリスティックの取得完了
                            case MSG_FINISH_READ_DST_WATCH_STATE:
                                // This array is a copy made by requestReadWFSDstWatchState and is
                                // owned by this handler.
                                byte[] rawValues = (byte[])msg.obj;
                                DstWatchStateValues values;
                                // Builder order is WT5City, WT2City, city name on DST, then the
                                // generic one; the first matching flag wins.
                                if (deviceType.isUseWT5City())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnWT5City(aService, aConnectWatchClient, rawValues, aDstOn, aAuto);
                                }
                                else if (deviceType.isUseWT2City())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnWT2City(aService, aConnectWatchClient, rawValues, aDstOn, aAuto);
                                }
                                else if (deviceType.isUseCityNameOnDstSettings())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOn5427(rawValues, aDstOn, aAuto);
                                }
                                else
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst(aService, aConnectWatchClient, rawValues, aDstOn, aAuto);
                                }
                                // A null from the builder ends the flow before any state or
                                // end-of-transaction write is sent.
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                // The write completion arrives as
                                // MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES, which moves on to
                                // ending the transaction.
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Ends the transaction with the same category byte 3 it was
                                // started with.
                                requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 3);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER:
                                // msg.obj holds the reader that requestReadWFSDstWatchStateReader
                                // filled, and the builder reads the current state from it.
                                DstWatchStateValuesReader reader = (DstWatchStateValuesReader)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnMultiple(aService, aConnectWatchClient, reader, aDstOn, aAuto);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY:
                                // Reached only when multiple mode is on and the type is WT2City.
                                DstWatchStateValuesReaderOnWT2City readerOnWT2City = (DstWatchStateValuesReaderOnWT2City)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDst2CityMultiple(aService, aConnectWatchClient, readerOnWT2City, aDstOn, aAuto);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599:
                                // Reached only when multiple mode is on, the type is not WT2City
                                // and it uses three-letter city codes.
                                DstWatchStateValuesReaderOnQW3599 readerOnQW3599 = (DstWatchStateValuesReaderOnQW3599)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetHTDstOnQW3599Multiple(aService, aConnectWatchClient, readerOnQW3599, aDstOn, aAuto);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // 設定失敗
                            case MSG_FAILED:
                                // Any helper posts MSG_FAILED for a missing service or a
                                // non-success GATT status, so a failure at any step ends here.
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                // Starts the sequence; nothing else happens until the transaction-start callback
                // posts to the handler.
                requestWriteDstTransaction(aConnectWatchClient, handler, true, (byte) 3);
            }
        });
    }

    /**
     * 時計に設定する都市時刻情報
     */
    public static class WT5CityInfo
    {
        /** 都市1 */
        public CityInfo mCityInfo1;
        /** DST設定 都市1*/
        public DSTSetting mDSTSetting1;
        /** 都市2 */
        public CityInfo mCityInfo2;
        /** DST設定 都市2 */
        public DSTSetting mDSTSetting2;
        /** 都市3 */
        public CityInfo mCityInfo3;
        /** DST設定 都市3 */
        public DSTSetting mDSTSetting3;
        /** 都市4 */
        public CityInfo mCityInfo4;
        /** DST設定 都市4 */
        public DSTSetting mDSTSetting4;
        /** 都市5 */
        public CityInfo mCityInfo5;
        /** DST設定 都市5 */
        public DSTSetting mDSTSetting5;
    }

    /**
     * 世界時刻サービスに1都市分の時間情報を書き込みます。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     * @param aCityInfo 都市情報
     * @param aDSTSetting DST設定
     */
    public static void writeWTCity(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final CityInfo aCityInfo, final DSTSetting aDSTSetting)
    {
        // Same sequence as writeHTDst but with category byte 1; the builders place aCityInfo and
        // its DST flags into the world-time state.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable()
        {
            @Override
            public void run(final IWriteCallback aFinishCallback)
            {
                final DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null)
                {
                    // Logged and reported as failure through aFinishCallback, so the token is
                    // still released.
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }

                // Mapped as in writeHTDst: only DST_ON sets aDstOn and only AUTO sets aAuto.
                final boolean aDstOn = aDSTSetting == DSTSetting.DST_ON;
                final boolean aAuto = aDSTSetting == DSTSetting.AUTO;

                // One Handler per call, so concurrent calls do not share message state; the token
                // keeps their GATT traffic apart.
                final Handler handler = new Handler(aService.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        switch(msg.what)
                        {
                            // トランザクションスタート完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Unlike writeHTDst, WT2City is not checked here, so a WT2City
                                // type in multiple mode uses the three-letter-code reader or the
                                // generic reader.
                                if (aConnectWatchClient.isEnableMultiple())
                                {
                                    if (deviceType.isUseCityNameThreeLetterCode())
                                    {
                                        requestReadWFSDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                    }
                                    else
                                    {
                                        requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                                    }
                                }
                                else
                                {
                                    // Raw single read, used whenever multiple mode is off,
                                    // whatever the device type.
                                    requestReadWFSDstWatchState(aConnectWatchClient, this);
                                }
                                break;

                            // トランザクションスタートエンド完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                // Success is reported only once the end-of-transaction write is
                                // confirmed.
                                aFinishCallback.onWrite(true);
                                break;

                            // クライアントキャラクタリスティックの取得完了
                            case MSG_FINISH_READ_DST_WATCH_STATE:
                                byte[] rawValues = (byte[])msg.obj;
                                DstWatchStateValues values;
                                // On the raw path the city-name check comes before the
                                // three-letter check, the reverse of the multiple-mode order
                                // above.
                                if (deviceType.isUseCityNameOnDstSettings())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOn5427(rawValues, aCityInfo, aDstOn, aAuto);
                                }
                                else if (deviceType.isUseCityNameThreeLetterCode())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599(aService, aConnectWatchClient, rawValues, aCityInfo, aDstOn, aAuto);
                                }
                                else
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWT(aService, aConnectWatchClient, rawValues, aCityInfo, aDstOn, aAuto);
                                }
                                // A failed build ends the flow with false before anything is
                                // written to the watch.
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Closes with the category byte 1 used at the start.
                                requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 1);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER:
                                // The generic reader is passed straight to the world-time builder
                                // with the one city and its flags.
                                DstWatchStateValuesReader reader = (DstWatchStateValuesReader)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnMultiple(aService, aConnectWatchClient, reader, aCityInfo, aDstOn, aAuto);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599:
                                // The three-letter-code reader gets its own builder, with the same
                                // city and flags as the other paths.
                                DstWatchStateValuesReaderOnQW3599 readerOnQW3599 = (DstWatchStateValuesReaderOnQW3599)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple(aService, aConnectWatchClient, readerOnQW3599, aCityInfo, aDstOn, aAuto);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // 設定失敗
                            case MSG_FAILED:
                                // Same failure exit for every step; only the log line is added
                                // here.
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    };
                };
                requestWriteDstTransaction(aConnectWatchClient, handler, true, (byte) 1);
            }
        });
    }

    /**
     * 世界時刻サービスに都市時間情報を書き込みます。
     * 世界時刻に全ての都市の情報を登録するときの推奨メソッドです。
     * 本メソッドを使用して5都市分の情報を書き込んだほうが通信回数が少なくなります。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     * @param aWT5CityInfo 全都市分の都市時間情報
     */
    public static void writeWTCity(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final WT5CityInfo aWT5CityInfo)
    {
        // Five-city variant under the same token name as the single-city write. Category byte 1 is
        // used for both start and end, and only the WT5City and WT2City paths can produce values.
        requestConnectionProcessToken(TOKEN_NAME_WRITE_WT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable()
        {
            @Override
            public void run(final IWriteCallback aFinishCallback)
            {
                // Flags for all five cities are derived up front, in the same way as the
                // single-city write; a null or other DSTSetting gives false for both.
                final boolean aDstOn1 = aWT5CityInfo.mDSTSetting1 == DSTSetting.DST_ON;
                final boolean aAuto1  = aWT5CityInfo.mDSTSetting1 == DSTSetting.AUTO;

                final boolean aDstOn2 = aWT5CityInfo.mDSTSetting2 == DSTSetting.DST_ON;
                final boolean aAuto2  = aWT5CityInfo.mDSTSetting2 == DSTSetting.AUTO;

                final boolean aDstOn3 = aWT5CityInfo.mDSTSetting3 == DSTSetting.DST_ON;
                final boolean aAuto3  = aWT5CityInfo.mDSTSetting3 == DSTSetting.AUTO;

                final boolean aDstOn4 = aWT5CityInfo.mDSTSetting4 == DSTSetting.DST_ON;
                final boolean aAuto4  = aWT5CityInfo.mDSTSetting4 == DSTSetting.AUTO;

                final boolean aDstOn5 = aWT5CityInfo.mDSTSetting5 == DSTSetting.DST_ON;
                final boolean aAuto5  = aWT5CityInfo.mDSTSetting5 == DSTSetting.AUTO;

                // Checked after the flags are computed, but before any GATT traffic starts.
                final DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null)
                {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity(WT5CityInfo) deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }

                // As in the other flows, all steps run on the main looper through this Handler.
                final Handler handler = new Handler(aService.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // Every message code is logged before dispatch, so the order of steps can
                        // be traced from the log.
                        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity(WT5CityInfo)=>handleMessage() what=" + msg.what);
                        DstWatchStateValues values;
                        switch(msg.what)
                        {
                            // トランザクションスタート完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // In multiple mode, WT2City types get the two-city reader and all
                                // other types the generic reader, whose case below ends with
                                // failure.
                                if (aConnectWatchClient.isEnableMultiple())
                                {
                                    if (deviceType.isUseWT2City())
                                    {
                                        requestReadWFSDstWatchStateReaderOnWT2City(aConnectWatchClient, this);
                                    }
                                    else
                                    {
                                        requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                                    }
                                }
                                else
                                {
                                    // Raw single read when multiple mode is off; its result is
                                    // handled by MSG_FINISH_READ_DST_WATCH_STATE.
                                    requestReadWFSDstWatchState(aConnectWatchClient, this);
                                }
                                break;

                            // トランザクションスタートエンド完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                // Success only after the transaction end is confirmed.
                                aFinishCallback.onWrite(true);
                                break;

                            // クライアントキャラクタリスティックの取得完了
                            case MSG_FINISH_READ_DST_WATCH_STATE:
                                byte[] rawValues = (byte[])msg.obj;
                                // Starts at null so that a type that is neither WT5City nor
                                // WT2City falls through to the null check and fails.
                                values = null;
                                // WT5City types write all five cities with their flags from
                                // aWT5CityInfo.
                                if (deviceType.isUseWT5City())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT5City(aService, aConnectWatchClient, rawValues,
                                            aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                            aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2,
                                            aWT5CityInfo.mCityInfo3, aDstOn3, aAuto3,
                                            aWT5CityInfo.mCityInfo4, aDstOn4, aAuto4,
                                            aWT5CityInfo.mCityInfo5, aDstOn5, aAuto5);
                                }
                                else if (deviceType.isUseWT2City())
                                {
                                    // WT2City types write only cities 1 and 2; the entries for
                                    // cities 3 to 5 are ignored.
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2City(aService, aConnectWatchClient, rawValues,
                                            aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                            aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2);
                                }

                                // Covers both a failed build and the unsupported device types left
                                // at null above.
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Closes the transaction with the same category byte 1.
                                requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 1);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER:
                                // No five-city builder exists for the generic reader, so the flow
                                // ends with onWrite(false), as on the raw path for such types.
                                Log.w(Log.Tag.BLUETOOTH, "CityReaderWriter.writeWTCity(WT5CityInfo) generic reader is not supported.");
                                // Reports failure without ending the transaction or writing
                                // anything.
                                aFinishCallback.onWrite(false);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY:
                                // Two-city reader path: again only cities 1 and 2 of aWT5CityInfo
                                // are used.
                                DstWatchStateValuesReaderOnWT2City readerOnWT2City = (DstWatchStateValuesReaderOnWT2City)msg.obj;
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT2CityMultiple(aService, aConnectWatchClient, readerOnWT2City,
                                        aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                        aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599:
                                DstWatchStateValuesReaderOnQW3599 readerOnQW3599 = (DstWatchStateValuesReaderOnQW3599)msg.obj;
                                // Only city 1 and its flags are passed on this path.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnQW3599Multiple(aService, aConnectWatchClient, readerOnQW3599, aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // 設定失敗
                            case MSG_FAILED:
                                // Shared failure exit for a missing service or a non-success
                                // status at any step.
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    };
                };
                requestWriteDstTransaction(aConnectWatchClient, handler, true, (byte) 1);
            }
        });
    }

    /**
     * ワールドタイムの内容をホームタイムに置き換えます。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     */
    public static void writeReplaceHTWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback)
    {
        // Delegates with city number 0, the lowest value the overload below documents.
        writeReplaceHTWT(aService, aConnectWatchClient, aCallback, 0);
    }

    /**
     * ワールドタイムの内容をホームタイムに置き換えます。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     * @param aWTCityNum 0~4のいずれかを入力してください
     */
    public static void writeReplaceHTWT(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback, final int aWTCityNum)
    {
        // Sequence with category byte 2: read the state, build values that copy the world-time
        // city to home time, write them, then end the transaction.
        requestConnectionProcessToken(TOKEN_NAME_REPLACE_HTWT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable()
        {
            @Override
            public void run(final IWriteCallback aFinishCallback)
            {

                // Null device type ends the flow through aFinishCallback so the token is released.
                final DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null)
                {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.writeReplaceHTWT() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }

                // Each call gets its own Handler on the main looper, so its steps run in order on
                // that thread.
                final Handler handler = new Handler(aService.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        DstWatchStateValues values;
                        switch(msg.what)
                        {
                            // トランザクションスタート完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // The same checks as writeHTDst in the other order: raw read when
                                // multiple mode is off, otherwise WT2City, then three-letter code,
                                // then the generic reader.
                                if (aConnectWatchClient.isEnableMultiple() == false)
                                {
                                    requestReadWFSDstWatchState(aConnectWatchClient, this);
                                }
                                else
                                {
                                    if (deviceType.isUseWT2City())
                                    {
                                        requestReadWFSDstWatchStateReaderOnWT2City(aConnectWatchClient, this);
                                    }
                                    else if (deviceType.isUseCityNameThreeLetterCode())
                                    {
                                        requestReadWFSDstWatchStateReaderOnQW3599(aConnectWatchClient, this);
                                    }
                                    else
                                    {
                                        requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                                    }
                                }
                                break;

                            // トランザクションスタートエンド完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                // The only success exit, reached after the end-of-transaction
                                // write succeeds.
                                aFinishCallback.onWrite(true);
                                break;

                            // クライアントキャラクタリスティックの取得完了
                            case MSG_FINISH_READ_DST_WATCH_STATE:
                                byte[] rawValues = (byte[])msg.obj;
                                // Builder order is WT5City, WT2City, three-letter code, city name
                                // on DST, then generic. Only the first two receive aWTCityNum; the
                                // others build from rawValues alone.
                                if (deviceType.isUseWT5City())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT5City(aService, aConnectWatchClient, rawValues, aWTCityNum);
                                }
                                else if (deviceType.isUseWT2City())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2City(aService, aConnectWatchClient, rawValues, aWTCityNum);
                                }
                                else if (deviceType.isUseCityNameThreeLetterCode())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599(aService, aConnectWatchClient, rawValues);
                                }
                                else if (deviceType.isUseCityNameOnDstSettings())
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOn5427(rawValues);
                                }
                                else
                                {
                                    values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWT(aService, aConnectWatchClient, rawValues);
                                }
                                // Null values end the flow with failure before any write.
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                // On success this leads to MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES
                                // and then to closing the transaction.
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Ends with category byte 2, matching the start.
                                requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 2);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER:
                                DstWatchStateValuesReader reader = (DstWatchStateValuesReader)msg.obj;
                                // The generic multiple-mode builder takes no city number.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnMultiple(aService, aConnectWatchClient, reader);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY:
                                DstWatchStateValuesReaderOnWT2City readerOnWT2City = (DstWatchStateValuesReaderOnWT2City)msg.obj;
                                // The two-city reader path passes aWTCityNum as the raw WT2City
                                // path does.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnWT2CityMultiple(aService, aConnectWatchClient, readerOnWT2City, aWTCityNum);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            case MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599:
                                DstWatchStateValuesReaderOnQW3599 readerOnQW3599 = (DstWatchStateValuesReaderOnQW3599)msg.obj;
                                // The three-letter-code reader path takes no city number, as on
                                // the raw path.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesReplaceHTWTOnQW3599Multiple(aService, aConnectWatchClient, readerOnQW3599);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // 設定失敗
                            case MSG_FAILED:
                                // Failure from any helper ends the flow here.
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                requestWriteDstTransaction(aConnectWatchClient, handler, true, (byte) 2);
            }
        });
    }

    /**
     * 世界時刻サービスの読み取りを実行します。
     * @param aService Android OSのService(UIスレッド用)
     * @param aConnectWatchClient GATT接続したクライアント
     * @param aCallback 処理が終了したことを通知するコールバック
     */
    public static void readWTCity(final GattClientService aService, final ConnectWatchClient aConnectWatchClient, final IWriteCallback aCallback)
    {
        // 同じトークン要求中の時にはキャンセルする
        if (aConnectWatchClient.isContainConnectionProcessToken(ConnectionProcessTokenType.CITY_READER_WRITER, TOKEN_NAME_READ_WT))
        {
            // A duplicate request returns at once and aCallback is never called for it; the first
            // request's callback still fires.
            Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter readWTCity() cancel request. process is requesting.");
            return;
        }

        // The read also runs as a full transaction with category byte 4: after the read, values
        // built by getDstWatchStateValuesReadWT are written back before the transaction ends.
        requestConnectionProcessToken(TOKEN_NAME_READ_WT, aConnectWatchClient, aCallback, new IConnectionProcessTokenRunnable()
        {
            @Override
            public void run(final IWriteCallback aFinishCallback)
            {
                // Null device type fails through aFinishCallback, so the token is released.
                final DeviceType deviceType = aConnectWatchClient.getDeviceType();
                if (deviceType == null)
                {
                    Log.e(Log.Tag.BLUETOOTH, "CityReaderWriter.readWTCity() deviceType is null");
                    aFinishCallback.onWrite(false);
                    return;
                }

                final Handler handler = new Handler(aService.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        DstWatchStateValues values;
                        switch(msg.what)
                        {
                            // トランザクションスタート完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                                // Unlike the writers, multiple mode always uses the generic reader
                                // here, whatever the WT2City or three-letter flags say.
                                if (aConnectWatchClient.isEnableMultiple() == false)
                                {
                                    requestReadWFSDstWatchState(aConnectWatchClient, this);
                                }
                                else
                                {
                                    requestReadWFSDstWatchStateReader(aConnectWatchClient, this);
                                }
                                break;

                            // トランザクションスタートエンド完了
                            case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                                // Reports success once the transaction end is confirmed.
                                aFinishCallback.onWrite(true);
                                break;

                            case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:
                                // Closes with category byte 4, the same byte used at the start.
                                requestWriteDstTransaction(aConnectWatchClient, this, false, (byte) 4);
                                break;

                            // クライアントキャラクタリスティックの取得完了(複数取得モードOFF)
                            case MSG_FINISH_READ_DST_WATCH_STATE:
                                byte[] rawValues = (byte[])msg.obj;
                                // Builder for the raw single-read path; a null result fails the
                                // flow.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesReadWT(aService, aConnectWatchClient, rawValues);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // クライアントキャラクタリスティックの取得完了
                            case MSG_FINISH_READ_DST_WATCH_STATE_READER:
                                DstWatchStateValuesReader reader = (DstWatchStateValuesReader)msg.obj;
                                // Builder for the reader path; it takes the filled generic reader
                                // instead of bytes.
                                values = DstWatchStateValuesCreator.getDstWatchStateValuesReadWTOnMultiple(aService, aConnectWatchClient, reader);
                                if (values == null)
                                {
                                    // 設定値の作成に失敗
                                    aFinishCallback.onWrite(false);
                                    return;
                                }
                                requestWriteDstWatchStateValues(aConnectWatchClient, this, values);
                                break;

                            // 設定失敗
                            case MSG_FAILED:
                                // Shared failure exit for every step of the read flow.
                                Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                                aFinishCallback.onWrite(false);
                                break;
                        }
                    }
                };
                requestWriteDstTransaction(aConnectWatchClient, handler, true, (byte) 4);
            }
        });
    }

    // Handlerへ通知するメッセージ
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_START = 1;
    /**
     * The what codes tell each flow's Handler which step has finished. Each value is distinct, so
     * one switch can route every helper's result.
     */
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_END = 2;
    /**
     * Raw read done; msg.obj carries a byte array copy.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 3;
    /**
     * Generic reader filled; msg.obj carries the DstWatchStateValuesReader.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER = 4;
    /**
     * State values written; the next step is ending the transaction.
     */
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES = 5;
    /**
     * Two-city reader filled; msg.obj carries the DstWatchStateValuesReaderOnWT2City.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY = 6;
    /**
     * Three-letter-code reader filled; msg.obj carries the DstWatchStateValuesReaderOnQW3599.
     */
    private static final int MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599 = 7;
    /**
     * Posted by any helper for a missing service or a non-success GATT status; every flow ends
     * with onWrite(false) on it.
     */
    private static final int MSG_FAILED = 99;

    /**
     * Body of a flow, run only after the token is granted; it must end by calling
     * aFinishCallback.onWrite, since that call releases the token.
     */
    private static interface IConnectionProcessTokenRunnable
    {
        /**
         * aFinishCallback is the wrapper from requestConnectionProcessToken, not the caller's
         * callback.
         */
        public void run(IWriteCallback aFinishCallback);
    }

    /**
     * 処理が終了したことを通知するコールバック
     */
    public interface IWriteCallback
    {
        /**
         * true only after the transaction-end write succeeds; false for any failure or unsupported
         * path. It is also used by readWTCity, not only by the writers.
         */
        public void onWrite(boolean aResult);
    }

    /**
     * DSTトランザクションの開始または終了コマンドを発行します。
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック(結果をmessage.whatに格納)
     * @param aStart トランザクションの開始かどうか
     * @param aCategory DSTトランザクションカテゴリ
     */
    private static void requestWriteDstTransaction(ConnectWatchClient aClient, final Handler aHandler, final boolean aStart, byte aCategory)
    {
        // Sends the start or end command of a DST transaction and reports the outcome to aHandler
        // as a message.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstTransaction");
        // Without the features service nothing can be written, so the flow fails at once.
        RemoteCasioWatchFeaturesService service = aClient.getCasioWatchFeaturesService();
        if (service == null)
        {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            // Posting MSG_FAILED instead of returning a value keeps failures on the same Handler
            // path as GATT results.
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        final RemoteCasioWatchFeaturesService watchFeaturesService = service;

        // One-shot listener, registered before the write is issued so that even an immediate
        // completion finds it.
        service.addListener(new RemoteWatchFeatureServiceListenerBase()
        {
            @Override
            public void onWriteDstTransaction(int aStatus)
            {
                // Removes itself first, so later transaction events go only to listeners added by
                // later calls.
                watchFeaturesService.removeListener(this);

                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    // aStart picks which completion code the Handler sees, so the same method
                    // serves both the start and the end step.
                    aHandler.sendEmptyMessage(aStart ? MSG_FINISH_WRITE_DST_TRANSACTION_START : MSG_FINISH_WRITE_DST_TRANSACTION_END);
                }
                else
                {
                    // Any status other than GATT_SUCCESS is reported as a failure of the whole
                    // flow.
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });

        // 開始は0、終了は1
        service.writeCasioDstTransaction(
                aStart ? (byte) 0 : (byte) 1,
                aCategory);
    }

    /**
     * 世界時刻クライアントキャラクタリスティックの複数取得を行わずに読みとりを行う
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック
     */
    private static void requestReadWFSDstWatchState(ConnectWatchClient aClient, final Handler aHandler)
    {
        // Reads the DST watch state in one go and passes the raw bytes to aHandler.
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchState");
        // As for the transaction write, a missing service fails the flow straight away.
        RemoteCasioWatchFeaturesService service = aClient.getCasioWatchFeaturesService();
        if (service == null)
        {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // A final copy of the service reference so the anonymous listener can remove itself.
        final RemoteCasioWatchFeaturesService watchFeaturesService = service;

        service.addListener(new RemoteWatchFeatureServiceListenerBase()
        {
            @Override
            public void onReadDstWatchState(int aStatus, byte[] aValue)
            {
                // Detaches before posting, so the listener handles exactly one read result.
                watchFeaturesService.removeListener(this);

                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    // Arrays.copyOf gives the Handler its own array, so later changes to aValue
                    // after this callback do not reach the builders.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE, Arrays.copyOf(aValue, aValue.length));
                    aHandler.sendMessage(msg);
                }
                else
                {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });

        // Issued after the listener is in place, so the read result cannot arrive without a
        // listener.
        service.readCasioDstWatchState();
    }

    /**
     * 世界時刻クライアントキャラクタリスティックの複数取得を行う
     *
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック
     */
    private static void requestReadWFSDstWatchStateReader(ConnectWatchClient aClient, final Handler aHandler)
    {
        // Builds the state over several reads through a reader object instead of one raw read.
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchStateReader");
        // A new reader for each request; it collects the values and is then handed to the Handler
        // whole as msg.obj.
        final DstWatchStateValuesReader aReader = new DstWatchStateValuesReader(aClient);
        // The reader runs its own reads; this listener hears only the overall status once they are
        // done.
        aReader.requestReadWfs(new IOnReadDstWatchStateValuesListener()
        {
            @Override
            public void onReadDstWatchStateValues(int aStatus)
            {
                // On success the filled reader goes to the Handler; any other status becomes
                // MSG_FAILED.
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER, aReader);
                    aHandler.sendMessage(msg);
                }
                else
                {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * 世界時刻クライアントキャラクタリスティックの複数取得を行う
     *
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック
     */
    private static void requestReadWFSDstWatchStateReaderOnQW3599(ConnectWatchClient aClient, final Handler aHandler)
    {
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnQW3599()");
        // Same pattern as the generic reader, but with the reader type for three-letter-code
        // devices and its own message code.
        final DstWatchStateValuesReaderOnQW3599 aReader = new DstWatchStateValuesReaderOnQW3599(aClient);
        aReader.requestReadWfs(new IOnReadDstWatchStateValuesListener()
        {
            @Override
            public void onReadDstWatchStateValues(int aStatus)
            {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnQW3599()=>onReadDstWatchStateValues status=" + aStatus);
                // The Handler's MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599 case casts
                // msg.obj to this reader type.
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_QW3599, aReader);
                    aHandler.sendMessage(msg);
                }
                else
                {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * 2都市対応機種向けに世界時刻クライアントキャラクタリスティックの複数取得を行う
     *
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック
     */
    private static void requestReadWFSDstWatchStateReaderOnWT2City(ConnectWatchClient aClient, final Handler aHandler)
    {
        Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnWT2City()");
        // Same pattern with the two-city reader type; the result is routed through
        // MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY.
        final DstWatchStateValuesReaderOnWT2City aReader = new DstWatchStateValuesReaderOnWT2City(aClient);
        aReader.requestReadWfs(new IOnReadDstWatchStateValuesListener()
        {
            @Override
            public void onReadDstWatchStateValues(int aStatus)
            {
                Log.d(Log.Tag.BLUETOOTH, "CityReaderWriter.requestReadWFSDstWatchStateReaderOnWT2City()=>onReadDstWatchStateValues status=" + aStatus);
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    // The Handler casts msg.obj back to DstWatchStateValuesReaderOnWT2City in its
                    // matching case.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_READ_DST_WATCH_STATE_READER_ON_WT2CITY, aReader);
                    aHandler.sendMessage(msg);
                }
                else
                {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * 世界時刻クライアントキャラクタリスティックへの書き込みを行う
     *
     * @param aClient GATT接続したクライアント
     * @param aHandler 処理が終了したことを通知するコールバック
     * @param aDstWatchStateValues セット対象のDST設定値
     */
    private static void requestWriteDstWatchStateValues(final ConnectWatchClient aClient, final Handler aHandler, final DstWatchStateValues aDstWatchStateValues)
    {
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstWatchStateValues");
        // The values object carries out its own write over aClient and reports one overall status
        // to the listener.
        aDstWatchStateValues.requestWriteWfs(aClient, new IOnWriteDstWatchStateValuesListener()
        {
            @Override
            public void onWriteDstWatchStateValues(int aStatus)
            {
                if (aStatus == BluetoothGatt.GATT_SUCCESS)
                {
                    // On success the HT DST state is attached to the message; the Handler's next
                    // step is to end the transaction.
                    Message msg = aHandler.obtainMessage(MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES, aDstWatchStateValues.isDstStateHTDstOn());
                    aHandler.sendMessage(msg);
                }
                else
                {
                    // A failed write ends the flow through MSG_FAILED, and the transaction-end
                    // step is not reached.
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }
}
