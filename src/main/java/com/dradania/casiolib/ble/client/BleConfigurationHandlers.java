package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.concurrent.TimeUnit;

/**
 * Message による状態制御のためのクラス群です.
 */
public class BleConfigurationHandlers {

    /** 通知設定終了処理前の待ち時間. */
    private static final int WAIT_TIME_ON_FINISHED = 1500;

    /** IAS Alert Level 書き込み前の待ち時間. */
    private static final int WAIT_TIME_WRITE_IAS_AL = 100;

    /** 初回書き込み時の SBLE 読み込み前の待ち時間. */
    private static final int WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED = 2000;

    /**
     * Handler を生成します.
     *
     * @param deviceType 端末タイプ
     * @param connectType 接続タイプ
     * @param looper Looper
     * @param control Configuration コントロールクラス
     * @return Handler
     */
    public static BleConfiguration.ConfigurationHandlerBase createHandler(final CasioLibUtil.DeviceType deviceType, final ConnectWatchClient.ConnectType connectType, final Looper looper, final BleConfiguration control) {

        final CasioLibUtil.DeviceType from;

        // A null device type always yields GshockTypeAHandler, whatever the connect type.
        if (deviceType != null) {
            from = deviceType;
        } else {
            /* null の場合は GSHOCK_TYPE_A_2KEY とする */
            from = CasioLibUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        }

        Log.d(Log.Tag.BLUETOOTH, "Configuration DeviceType=" + from + ", ConnectType=" + connectType);

        switch (from) {
            case GSHOCK_TYPE_A_2KEY:
            case GSHOCK_TYPE_A_3KEY:
                return new GshockTypeAHandler(looper, control);
            case GSHOCK_TYPE_B_2KEY:
            case GSHOCK_TYPE_B_3KEY:
                return new GshockTypeBHandler(looper, control);
            case CASIO_STB_1000:
                return new CasioStb1000Handler(looper, control);
            case CASIO_EQB_500:
                // Any connect type other than NORMAL, including null, selects the find-me handler.
                // ECB_500 and EQB_510 share that find-me handler.
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb500Handler(looper, control);
                } else {
                    return new CasioEqb500FindMeHandler(looper, control);
                }
            case CASIO_EQB_510:
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEqb510Handler(looper, control);
                } else {
                    return new CasioEqb500FindMeHandler(looper, control);
                }
            case CASIO_ECB_500:
                if (connectType == ConnectWatchClient.ConnectType.NORMAL) {
                    return new CasioEcb500Handler(looper, control);
                } else {
                    return new CasioEqb500FindMeHandler(looper, control);
                }
            case SHB_100:
            case SHB_200:
            case EQB_600:
            case EQB_700:
                return new CasioShb100Handler(looper, control);
            case EQB_501:
                // EQB_501 is the only type that passes false here. The other QW5519Handler types
                // pass true.
                return new QW5519Handler(looper, control, false);
            case EQB_800:
            case EQB_900:
            case GST_B100:
                return new QW5519Handler(looper, control, true);
            case GPW_2000:
            case MRG_G2000:
            case OCW_G2000:
                return new QW5501Handler(looper, control);
            case MODID_TEST_5501:
                return new ModidTest5501Handler(looper, control);
            case MRG_B1000:
            case LIW_B1000:
            case OCW_S4000:
            case MTG_B1000:
            case OCW_T3000:
            case OCW_T4000:
            case OCW_T6000:
            case OCW_T4000A:
            case OCW_T4000B:
            case OCW_T4000C:
            case GR_B300:
            case MRG_B2100:
            case GMC_B2100:
            case OCW_SG1000:
            case MTG_B4000:
                return new QW5526Handler(looper, control);
            case GBA_800:
            case BSA_B100:
            case GBD_800:
            case GMA_B800:
            case GMD_B800:
                return new QW5554Handler(looper, control);
            case GPR_B1000:
                return new QW3452Handler(looper, control);
            case GMW_B5000:
            case GW_B5600:
            case MRG_B5000:
            case GMW_B5000_SHARP:
            case GW_B5600_SHARP:
            case MRG_B5000_SHARP:
            case TRN_50:
            case GCW_B5000:
            case GR_B100:
            case ECB_800:
            case ECB_900:
            case ECB_950:
            case GST_B200:
            case GST_B300:
            case PRJ_BW002:
                return new QW3459_5536Handler(looper, control);
            case GMC_B100:
            case GG_B100:
            case GG_B100X:
            case PRT_B50:
            case GR_B200:
                return new QW5594Handler(looper, control);
            case GWR_B1000:
            case OCW_T200:
                return new QW5588Handler(looper, control);
            case OCW_S5000:
            case OCW_B1200:
            case OCW_S6000:
            case OCW_T5000:
            case OCW_S7000:
                return new QW5603Handler(looper, control);
            case EQB_1000:
            case EQB_1100:
            case EQB_1200:
            case EQB_2000:
                return new QW5604Handler(looper, control);
            // These types map to the same handler as the OCW_S5000 group above.
            case OCW_B1300:
            case OCW_B1400:
            case OCW_S400:
                return new QW5603Handler(looper, control);
            case GBD_H1000:
            case GSR_H1000:
            case GBD_100:
            case GBX_100:
            case GBD_200:
            case GBD_H2000:
            case DW_H5600:
            case GM_H5600:
            case GPR_H1000:
            case GBD_300:
            case GBX_H5600:
            case GDG_B100:
                return new QW3475Handler(looper, control);
            case ECB_10:
            case ECB_20:
            case ECB_30:
            case ECB_40:
                return new QW5618Handler(looper, control);
            case GWF_A1000:
            case OCW_P2000:
            case MRG_B2000:
            case MTG_B2000:
            case MRG_BF1000:
                return new QW5623_5624Handler(looper, control);
            case PRT_B70:
                return new QW5602Handler(looper, control);
            case GST_B400:
            case GST_B500:
            case ECB_S100:
            case MSG_B100:
            case GA_B2100:
            case ECB_2000:
            case ECB_2300:
            case GM_B2100:
            case ECB_2200:
            case GST_B600:
            case GBM_2100:
            case PRJ_B001:
                return new QW5657Handler(looper, control);
            case GBA_900:
            case GBA_950:
                return new QW5641Handler(looper, control);
            case MTG_B3000:
            case OCW_5700:
            case MTG_B3100:
            case OCW_5800:
            case GST_B1000:
            case EQB_1300:
                return new QW5672Handler(looper, control);
            case DW_B5600:
            case GA_B001:
            case G_B001:
            case ECB_S10:
                return new QW3509Handler(looper, control);
            case GWG_B1000:
            case PRW_B1000:
                return new QW5713Handler(looper, control);
            case GD_B500:
            case ABL_100WE:
            case GMD_B300:
            case WS_B1000:
            case F_B100W:
                return new QW3552Handler(looper, control);
            case GA_B010:
                return new QW5736Handler(looper, control);
            case GMW_BZ5000:
            case GW_BX5600:
                return new QW3575Handler(looper, control);
            case GWR_B3000:
            case OCW_P3000:
            case GST_W1000:
                return new QW5756Handler(looper, control);
            case DW_GH5600:
                return new QW3590Handler(looper, control);
            case GWF_300:
                return new QW3599Handler(looper, control);

            // A device type with no case here throws at connection setup. A new enum constant must
            // be given a case before it can be used.
            default:
                throw new UnsupportedOperationException("Unsupported device type:" + from);
        }
    }

    /**
     * The name comes from the string resource in the library configuration, so it follows the
     * configured application rather than user settings.
     */
    private static String getMusicAppControlName(final Context context) {
        return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    private static String getSettingAppControlName(final Context context) {
        return CasioLibPrefs.getAppControlName(context);
    }

    public static int getDstVersion() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion();
    }

    /**
     * watchVersion is only logged. The user-visible message has the same text for every version.
     */
    private static void sendDstRuleUpdatedNotification(final Context context, final int watchVersion) {
        Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
        CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
        Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + watchVersion);
    }

    private static void updateWatchDataOnConnected(final BleConfiguration.ConfigurationHandlerBase handler, final int statusWrite) {

        final WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();

        // Only write status 3 records an auto-connect history entry. Any other value leaves the
        // watch info and the database untouched. The same timestamp goes to both the watch info
        // and the last adjustment time, so the two agree.
        if (statusWrite == 3) {

            final long nowTimeMs = watchInfo.addAutoConnectHistory();
            handler.getGattClientService().updateWatchInfo(watchInfo);

            CasioLib.getInstance().getDBHelper()
                    .insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, nowTimeMs);
        }
    }

    /**
     * The 25-second timeout is used only by the Type A handler. Type B and STB-1000 use the
     * 60-second value.
     */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25L);
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60L);

    /**
     * This is the delay Type B applies before its second CWFS CDKC write, which is started by
     * message 200.
     */
    private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500;

    /**
     * G-SHOCK Type A 用ハンドラクラス.
     */
    private static final class GshockTypeAHandler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * This array is returned without a copy, so every Type A handler shares the same instance.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
        };

        public GshockTypeAHandler(final Looper looper, final BleConfiguration control) {
            super(looper, control);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(final int what, final Object object) {

            final BleConfiguration control = getConfiguration();

            switch (what) {
                case 2:
                    // For Type A, message 2 starts the sequence with the link loss alert level
                    // write, with no SBLE read.
                    control.requestWriteLlsAlertLevel();
                    break;
                case 7:
                    control.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    control.requestWriteCansAncpCcc(true);
                    break;
                case 9:
                    control.requestWriteCpassRcpCcc(true);
                    break;
                case 10:
                    control.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 13:
                    control.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 14:
                    finishWriteSetting();
                    control.notifyOnFinishIfNeeded();
                    // The no-response timeout is armed only while the notified setting has not
                    // finished. If message 200 has already completed, no failure message is
                    // scheduled.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
                    }
                    break;

                case 200:
                    // This sleep blocks the handler's looper thread for 1500 ms. Any other message
                    // queued on this looper waits until it ends.
                    SystemClock.sleep(WAIT_TIME_ON_FINISHED);
                    finishWriteNotifiedSetting();
                    control.notifyOnFinishIfNeeded();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * G-SHOCK Type B 用ハンドラクラス.
     */
    private static final class GshockTypeBHandler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * This is used only before the DF read that follows the second CWFS CDKC write.
         */
        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;

        /**
         * Compared with Type A, this set adds the watch features service and the more alert
         * notification service.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
                BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE,
        };

        /**
         * A field initializer runs after the super constructor returns, so getGattClientService()
         * is already available here. The name is fixed for the life of this handler.
         */
        private final String mAppName = BleConfigurationHandlers.getMusicAppControlName(getGattClientService());

        /**
         * CWFS CDKC への書き込みが設定書き込み中（True）か通知設定後（False）かの区別用フラグ.
         */
        private boolean mFirstWriteCwfsCdkc;

        public GshockTypeBHandler(final Looper looper, final BleConfiguration control) {
            super(looper, control);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(final int what, final Object object) {

            final BleConfiguration control = getConfiguration();

            switch (what) {
                case 2:
                    // The 2000 ms delay applies only when isWaitOnFirstWrite() reports a first
                    // write. Otherwise SBLE is read at once.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    control.requestReadCwfsSBLE();
                    break;
                case 21:
                    // Message 21 follows a CWFS CDKC write. If message 13 started that write, the
                    // next step is the IAS alert level write. If message 200 started it, the next
                    // step is the DF read after a 4000 ms wait.
                    if (mFirstWriteCwfsCdkc) {
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        control.requestWriteIasAl();
                    } else {
                        // This blocks the looper thread for 4000 ms before the DF read, which
                        // delays every other queued message as well.
                        SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                        control.requestReadCwfsDf();
                    }
                    break;

                case 4:
                    // This waits 100 ms before the CVSS command setting CCC write, the same delay
                    // used before the IAS alert level write.
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    control.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case 10:
                    control.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case 13:
                    mFirstWriteCwfsCdkc = true;
                    control.requestWriteCwfsCdkc(mAppName);
                    break;
                case 200:
                    // This waits 500 ms, then clears the flag before the write, so that the
                    // resulting message 21 leads to the DF read.
                    SystemClock.sleep(WAIT_TIME_AFTER_NOTIFIED_SETTING);
                    mFirstWriteCwfsCdkc = false;
                    control.requestWriteCwfsCdkc(mAppName);
                    break;
                case 8:
                    control.requestWriteCansAncpCcc(true);
                    break;
                case 9:
                    control.requestWriteCpassRcpCcc(true);
                    break;
                case 7:
                    control.requestWriteCiasAlCcc(true);
                    break;
                case 6:
                    control.requestWriteLlsAlertLevel();
                    break;
                case 14:

                    finishWriteSetting();
                    control.notifyOnFinishIfNeeded();
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;
                case 5:
                    // A payload that is null or not a byte array skips the SBLE update and write
                    // and goes straight to the link loss alert level write. The SBLE update comes
                    // before the write, so the configuration holds the value being sent.
                    final byte[] soloib = (object instanceof byte[]) ? (byte[]) object : null;

                    if (soloib != null) {
                        control.updateCwfsSBLE(soloib);
                        control.requestWriteCwfsSBLE(soloib);
                    } else {
                        control.requestWriteLlsAlertLevel();
                    }
                    break;
                case 30:
                    final byte[] olib = (object instanceof byte[]) ? (byte[]) object : null;
                    // When checkAndUpdateCwfsDf rejects the payload, this case falls through into
                    // message 31 and finishes the notified setting. Keep case 31 directly below
                    // it, or a rejected DF read will never finish.
                    if (control.checkAndUpdateCwfsDf(olib)) {
                        control.requestWriteCwfsDf(olib);
                        break;
                    }
                    // no-break
                case 31:
                    finishWriteNotifiedSetting();
                    control.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * STB-1000 用ハンドラクラス.
     */
    private static final class CasioStb1000Handler extends BleConfiguration.ConfigurationHandlerBase {

        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
                BleConstants.GattUuid.CASIO_ALERT_NOTIFICATION_SERVICE,
                BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE,
                BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.CASIO_PHONE_ALERT_STATUS_SERVICE,
                BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE,
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                BleConstants.GattUuid.IMMEDIATE_ALERT_SERVICE,
                BleConstants.GattUuid.LINK_LOSS_SERVICE,
                BleConstants.GattUuid.MORE_ALERT_NOTIFICATION_SERVICE,
        };

        public CasioStb1000Handler(final Looper looper, final BleConfiguration control) {
            super(looper, control);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(final int what, final Object object) {

            final BleConfiguration control = getConfiguration();

            switch (what) {

                case 21:
                    control.requestWriteCwfsCdkcCcc(true);
                    break;
                case 10:
                    control.requestWriteCvssANotWReqNotCcc(true);
                    break;

                case 4:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    control.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case 7:
                    // Unlike Type B, which sends the music application name, this sends the name
                    // stored in the library preferences.
                    control.requestWriteCwfsCdkc(getSettingAppControlName(getGattClientService()));
                    break;

                case 8:
                    control.requestWriteCpassRcpCcc(true);
                    break;
                case 31:
                    finishWriteNotifiedSetting();
                    control.notifyOnFinishIfNeeded();
                    break;

                case 14:
                    finishWriteSetting();
                    // Unlike the other handlers, this arms the no-response timeout before
                    // notifyOnFinishIfNeeded is called.
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    control.notifyOnFinishIfNeeded();
                    break;
                case 22:
                    control.requestWriteCiasAlCcc(true);
                    break;

                case 2:
                    control.requestReadCwfsSBLE();
                    break;
                // In this handler, message 13 triggers the IAS alert level write. Type B uses
                // message 13 to start the CDKC write.
                case 13:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    control.requestWriteIasAl();
                    break;
                // This handler reads DF directly on message 206, with no delay. It has no message
                // 200 case.
                case 206:
                    control.requestReadCwfsDf();
                    break;

                case 5:

                    final byte[] iblib = (object instanceof byte[]) ? (byte[]) object : null;

                    if (iblib != null) {
                        control.updateCwfsSBLE(iblib);
                        control.requestWriteCwfsSBLE(iblib);
                    } else {
                        control.requestWriteLlsAlertLevel();
                    }
                    break;
                case 6:
                    control.requestWriteLlsAlertLevel();
                    break;
                case 30:

                    final byte[] ilib = (object instanceof byte[]) ? (byte[]) object : null;
                    // This does the same as the Type B fall-through, but inline. A rejected or
                    // non-array DF payload finishes the notified setting.
                    if (control.checkAndUpdateCwfsDf(ilib)) {
                        control.requestWriteCwfsDf(ilib);
                        break;
                    }
                    finishWriteNotifiedSetting();
                    control.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
            }
        }
    }

}
