/*
 * Builds and runs the per-model state machines that drive a watch connection's configuration
 * sequence. createHandler maps a device type (a null one falls back to a default) and a connect
 * type to one handler subclass bound to a Looper and a BleConfiguration. Each handler's
 * onHandleMessage switches on an integer message code and does one of these: issues a request on
 * the BleConfiguration, sleeps, posts a follow-up message to itself, or ends the sequence through
 * finishWriteSetting, finishWriteNotifiedSetting or finishAllSettings followed by
 * notifyOnFinishIfNeeded. Models built on UseAllFeaturesModelHandlerBase share a first half,
 * picked at construction by whether watch info is already registered. They then swap in a
 * second-half task chosen by the kinds-of-connection value read from the watch. Per-handler fields
 * such as mKindsOfConnection and the analytics and DST flags carry state from one message to the
 * next, so the order in which messages arrive matters.
 */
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
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import java.util.Arrays;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.location.LocationAndHeightServer;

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

        // Normalises the device type before dispatch. A null argument becomes GSHOCK_TYPE_A_2KEY
        // and so yields a GshockTypeAHandler; this also keeps the enum switch below from throwing
        // NullPointerException, which a switch over a null enum would do.
        final CasioLibUtil.DeviceType from;

        if (deviceType != null) {
            from = deviceType;
        } else {
            /* null の場合は GSHOCK_TYPE_A_2KEY とする */
            from = CasioLibUtil.DeviceType.GSHOCK_TYPE_A_2KEY;
        }

        Log.d(Log.Tag.BLUETOOTH, "Configuration DeviceType=" + from + ", ConnectType=" + connectType);

        // Many device types share one handler class, so these case lists are the whole mapping. A
        // DeviceType constant that appears in no list reaches the default branch and throws
        // UnsupportedOperationException, so a newly added model fails at connection time until it
        // is listed here.
        switch (from) {
            case GSHOCK_TYPE_A_2KEY:
            case GSHOCK_TYPE_A_3KEY:
                return new GshockTypeAHandler(looper, control);
            case GSHOCK_TYPE_B_2KEY:
            case GSHOCK_TYPE_B_3KEY:
                return new GshockTypeBHandler(looper, control);
            case CASIO_STB_1000:
                return new CasioStb1000Handler(looper, control);
            // Only the three 500-series types look at connectType. NORMAL selects the full
            // configuration handler. Any other value, including null, selects
            // CasioEqb500FindMeHandler, which lists a single service and runs a much shorter
            // sequence.
            case CASIO_EQB_500:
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
            // The boolean passed to QW5519Handler decides whether its message 6 reads the module
            // ID. EQB_501 passes false, so its sequence posts 43 with no payload and skips both
            // the module ID update and the serial request.
            case EQB_501:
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
            // These types reuse QW5603Handler, the class already chosen for the OCW_S5000 group
            // above, so both groups run an identical sequence.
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
                // QW5657Handler subclasses QW5672Handler without overriding anything, so these
                // types behave exactly like the MTG_B3000 group below.
                return new QW5657Handler(looper, control);
            case GBA_900:
            case GBA_950:
                // QW5641Handler adds only a constructor to QW5618Handler, so the GBA_900 types
                // follow the same sequence as the ECB_10 group.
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

            default:
                throw new UnsupportedOperationException("Unsupported device type:" + from);
        }
    }

    /**
     * Resolves the application name from the string resource id held in the library configuration.
     * GshockTypeBHandler captures the result once per handler and writes it to CwfsCdkc on both of
     * its CDKC writes.
     */
    private static String getMusicAppControlName(final Context context) {
        return context.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * Unlike getMusicAppControlName, this reads the name from CasioLibPrefs on every call. The
     * STB-1000 handler calls it each time message 7 arrives, so a stored name that changes between
     * connections is picked up by the next sequence.
     */
    private static String getSettingAppControlName(final Context context) {
        return CasioLibPrefs.getAppControlName(context);
    }

    /**
     * Returns the DST version the app holds in its air data. Handlers read it once at construction
     * into mAppWatchVersion and compare it with the version reported by the watch to decide
     * whether DST data must be sent.
     */
    public static int getDstVersion() {
        return CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().getWatchVersion();
    }

    /**
     * Shows a notification carrying the time-zone string through CasioLibUtil.notifyMessage and
     * logs the version. It writes nothing to the watch. Callers invoke it only after their own
     * flag shows that a DST update happened during this connection.
     */
    private static void sendDstRuleUpdatedNotification(final Context context, final int watchVersion) {
        Log.d(Log.Tag.BLUETOOTH, "sendDstRuleUpdatedNotification()");
        CasioLibUtil.notifyMessage(context, context.getString(R.string.lib_the_watch_s_time_zone), 3);
        Log.d(Log.Tag.OTHER, "[WDEF] new watch-ver=" + watchVersion);
    }

    /**
     * Every caller passes its kinds-of-connection value as statusWrite. Only 3 triggers any work;
     * for any other value, such as 0 or 4, nothing is recorded and the method returns without side
     * effects.
     */
    private static void updateWatchDataOnConnected(final BleConfiguration.ConfigurationHandlerBase handler, final int statusWrite) {

        final WatchInfo watchInfo = handler.getConfiguration().getWatchInfo();

        if (statusWrite == 3) {

            // addAutoConnectHistory returns the time it used, and that same value is stored as the
            // last adjustment time, so the history entry and the database row carry one timestamp.
            // updateWatchInfo runs first so the service holds the new history before the database
            // write.
            final long nowTimeMs = watchInfo.addAutoConnectHistory();
            handler.getGattClientService().updateWatchInfo(watchInfo);

            CasioLib.getInstance().getDBHelper()
                    .insertOrUpdateLastAdjustmentTimeMillisecond(watchInfo, nowTimeMs);
        }
    }

    /**
     * 25 000 ms, handed to setNoResponseFailedMessage only by GshockTypeAHandler.
     * TIMEOUT_RESPONSE_TIME below is 60 000 ms and is used by the Type B, STB-1000 and EQB/ECB
     * handlers.
     */
    private static final long TIMEOUT_RESPONSE_TIME_AT_OLD = TimeUnit.SECONDS.toMillis(25L);
    private static final long TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60L);

    /**
     * Used only by GshockTypeBHandler on message 200, which sleeps 500 ms before its second CDKC
     * write.
     */
    private static final int WAIT_TIME_AFTER_NOTIFIED_SETTING = 500;

    /**
     * G-SHOCK Type A 用ハンドラクラス.
     */
    private static final class GshockTypeAHandler extends BleConfiguration.ConfigurationHandlerBase {

        /**
         * Returned by getPrimaryServiceUuids. Type A lists seven services and, unlike Type B, has
         * no watch-features or more-alert-notification service, which matches its handler never
         * reading or writing any Cwfs value.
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

        /**
         * Runs a fixed chain that never branches on watch data. Message 2 writes the link-loss
         * alert level, messages 7, 8, 9, 10 and 13 each enable one notification CCC, 14 closes the
         * write phase and 200 closes the notified phase. Any other code is ignored.
         */
        @Override
        protected void onHandleMessage(final int what, final Object object) {

            final BleConfiguration control = getConfiguration();

            switch (what) {
                case 2:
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
                    // finishWriteSetting comes before notifyOnFinishIfNeeded so the check sees the
                    // write phase as done. While the notified phase is still open, the shorter
                    // 25-second value is given to setNoResponseFailedMessage.
                    finishWriteSetting();
                    control.notifyOnFinishIfNeeded();
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME_AT_OLD);
                    }
                    break;

                case 200:
                    // The sleep blocks the thread that runs this handler for 1.5 s. Every other
                    // queued message, a failure message included, waits until the notified phase
                    // has been marked finished.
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
         * Four seconds slept on message 21 after the notified phase, before CwfsDf is read. No
         * other message on this handler is processed during the sleep.
         */
        private static final int WAIT_TIME_ON_READ_CWFS_DF = 4000;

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
         * Initialised right after the base constructor returns, so getGattClientService must
         * already be usable at that point. The same name is written on both CDKC writes, and a
         * change to the configured name only takes effect for a newly built handler.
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

            // Type B reads and rewrites CwfsSBLE, enables several CCCs, writes CwfsCdkc twice and
            // finally checks CwfsDf. Message 21 follows both CDKC writes, and mFirstWriteCwfsCdkc
            // decides which branch it takes.
            switch (what) {
                case 2:
                    // The 2-second pause happens only when isWaitOnFirstWrite() reports it;
                    // otherwise the SBLE read is requested at once.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    control.requestReadCwfsSBLE();
                    break;
                // After the write from message 13 the flag is true, so the handler waits 100 ms
                // and then writes the IAS alert. After the write from message 200 it is false, so
                // the handler waits 4 s and then reads CwfsDf, whose bytes case 30 checks.
                case 21:
                    if (mFirstWriteCwfsCdkc) {
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        control.requestWriteIasAl();
                    } else {
                        SystemClock.sleep(WAIT_TIME_ON_READ_CWFS_DF);
                        control.requestReadCwfsDf();
                    }
                    break;

                case 4:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    control.requestWriteCvssANotComSetNotCcc(true);
                    break;

                case 10:
                    control.requestWriteCvssANotWReqNotCcc(true);
                    break;

                // The flag is set before the write so that the message 21 following this write
                // takes the IAS alert branch.
                case 13:
                    mFirstWriteCwfsCdkc = true;
                    control.requestWriteCwfsCdkc(mAppName);
                    break;
                // This is the second CDKC write, made after the notified phase. The flag is
                // cleared first so message 21 leads to the DF read instead of another IAS write.
                case 200:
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
                // Ends the write phase and asks for the finish notification. When the notified
                // phase is still open, the 60-second value goes to setNoResponseFailedMessage.
                case 14:

                    finishWriteSetting();
                    control.notifyOnFinishIfNeeded();
                    if (!isFinishedNotifiedSetting()) {
                        setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                    }
                    break;
                // A byte[] payload is recorded with updateCwfsSBLE and the same array is written
                // back. A null or non-byte[] payload does not fail the sequence; it skips the SBLE
                // write and moves on to the link-loss alert level, the same request message 6
                // makes.
                case 5:
                    final byte[] soloib = (object instanceof byte[]) ? (byte[]) object : null;

                    if (soloib != null) {
                        control.updateCwfsSBLE(soloib);
                        control.requestWriteCwfsSBLE(soloib);
                    } else {
                        control.requestWriteLlsAlertLevel();
                    }
                    break;
                // When checkAndUpdateCwfsDf accepts the bytes, they are written back and the case
                // ends with break. When it rejects them, null included, control falls through into
                // 31 and the notified phase is closed without a DF write.
                case 30:
                    final byte[] olib = (object instanceof byte[]) ? (byte[]) object : null;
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

        /**
         * STB-1000 runs a variant of the Type B flow. Message 21 enables the CDKC CCC instead of
         * branching, 7 writes CwfsCdkc with the name from preferences, and the DF check is started
         * by message 206 without any delay.
         */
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
                    control.requestWriteCwfsCdkc(getSettingAppControlName(getGattClientService()));
                    break;

                case 8:
                    control.requestWriteCpassRcpCcc(true);
                    break;
                case 31:
                    finishWriteNotifiedSetting();
                    control.notifyOnFinishIfNeeded();
                    break;

                // The order differs from Type B: the 60-second value is handed to
                // setNoResponseFailedMessage before notifyOnFinishIfNeeded rather than after it.
                case 14:
                    finishWriteSetting();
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
                case 13:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    control.requestWriteIasAl();
                    break;
                case 206:
                    control.requestReadCwfsDf();
                    break;

                // Missing SBLE data is not a failure here either. The handler skips the SBLE write
                // and requests the link-loss alert level.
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
                // Same DF rule as Type B, written without a fallthrough. Accepted bytes are
                // written back; otherwise, null included, the notified phase is finished directly.
                case 30:

                    final byte[] ilib = (object instanceof byte[]) ? (byte[]) object : null;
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

    /**
     * One phase of a configuration sequence. Handlers that own a task forward messages to it, so
     * changing phase is a single field assignment, and codes the current task does not handle are
     * ignored.
     */
    private interface IHandlerTask {
        void onHandleMessage(int what, Object msg);
    }

    /**
     * EQB-500 configuration handler. The outer switch covers the common start and the SBLE steps.
     * From message 18 on, the rest is delegated to one of two tasks chosen by whether the watch
     * uses a limited random address.
     */
    private static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        /**
         * Stays null until message 18, so any code that reaches the default branch before then is
         * dropped silently.
         */
        private IHandlerTask mHandlerTask = null;

        public CasioEqb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object msg) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                // For a random address CwfsBLEF is read; otherwise 18 is posted at once. The BLEF
                // bytes are never parsed in this class, because case 18 ignores its payload.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                // Message 18 arrives either after the BLEF read or as the empty message posted on
                // 2. A null discovery server counts as not limited and selects DefaultHandlerTask.
                case 18: {
                    InhibitServiceDiscoveryServer server =
                        getConnectWatchClient().getInhibitServiceDiscoveryServer();

                    if (server != null && server.isLimitedRandomAddress()) {
                        mHandlerTask = new RandomAddressHandlerTask();
                    } else {
                        mHandlerTask = new DefaultHandlerTask();
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                }
                // Same SBLE rule as the G-SHOCK handlers: bytes are stored and written back, while
                // missing bytes skip straight to the link-loss alert level.
                case 5: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    if (bytes == null) {
                        configuration.requestWriteLlsAlertLevel();
                    } else {
                        configuration.updateCwfsSBLE(bytes);
                        configuration.requestWriteCwfsSBLE(bytes);
                    }
                    break;
                }
                // Reads CwfsSBasic with false; both tasks handle the result on message 32.
                case 7:
                    configuration.requestReadCwfsSBasic(false);
                    break;
                case 6:
                    configuration.requestWriteLlsAlertLevel();
                    break;
                default:
                    if (mHandlerTask != null) {
                        mHandlerTask.onHandleMessage(what, msg);
                    }
                    break;
            }
        }

        /**
         * Runs the configuration twice. The first pass runs with notification CCCs enabled; after
         * message 201 clears mWriteEnableCccInConfig, a second pass runs with them disabled.
         * Messages 13 and 14 therefore take different branches in each pass.
         */
        private class DefaultHandlerTask implements IHandlerTask {
            private boolean mWriteEnableCccInConfig = true;

            @Override
            public void onHandleMessage(int what, Object msg) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    // When checkAndUpdateCwfsSBasic accepts the bytes, they are written back.
                    // Otherwise, null included, the SBasic write is skipped and the CVSS
                    // notification CCC is enabled directly, the same request message 33 makes
                    // after a successful SBasic write.
                    case 32: {
                        final byte[] bytes = (msg instanceof byte[]) ? (byte[]) msg : null;

                        if (configuration.checkAndUpdateCwfsSBasic(bytes)) {
                            configuration.requestWriteCwfsSBasic(bytes);
                        } else {
                            configuration.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;
                    }
                    case 4:
                        SystemClock.sleep(100);
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                        break;
                    // In the enable pass this turns on the CwfsSBle CCC; in the disable pass it
                    // turns the CVSS notification CCC off instead.
                    case 13:
                        if (mWriteEnableCccInConfig) {
                            configuration.requestWriteCwfsSBleCcc(true);
                        } else {
                            configuration.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    // In the enable pass the write phase ends and, if the watch has not yet
                    // answered, the 60-second value goes to setNoResponseFailedMessage. In the
                    // disable pass the current time is written and the sequence keeps going.
                    case 14:
                        if (mWriteEnableCccInConfig) {
                            finishWriteSetting();
                            configuration.notifyOnFinishIfNeeded();
                            if (!isFinishedNotifiedSetting()) {
                                // Setting has succeeded, you need to wait for the watch to return a notification response
                                setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                            }
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    case 12:
                        SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                        configuration.requestWriteIasAl();
                        break;
                    // Switches to the disable pass; from here on 13 and 14 follow their else
                    // branches.
                    case 201:
                        mWriteEnableCccInConfig = false;
                        configuration.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    case 33:
                        configuration.requestWriteCvssANotWReqNotCcc(true);
                        break;
                    // Both codes close the notified phase in the same way.
                    case 200:
                    case 207:
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * Used when the watch is on a limited random address. No CVSS CCC is enabled, message 12
         * writes CvssCvsf instead of the IAS alert, local time and current time are written on 16
         * and 17, and the sequence ends with finishAllSettings rather than separate write and
         * notified phases.
         */
        private class RandomAddressHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object msg) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    // A rejected or missing SBasic value leads straight to enabling the CwfsSBle
                    // CCC, the request message 33 also makes.
                    case 32: {
                        final byte[] bytes = (msg instanceof byte[]) ? (byte[]) msg : null;

                        if (configuration.checkAndUpdateCwfsSBasic(bytes)) {
                            configuration.requestWriteCwfsSBasic(bytes);
                        } else {
                            configuration.requestWriteCwfsSBleCcc(true);
                        }
                        break;
                    }
                    case 33:
                        configuration.requestWriteCwfsSBleCcc(true);
                        break;
                    case 12: {
                        configuration.requestWriteCvssCvsf();
                        break;
                    }
                    case 16:
                        configuration.requestWriteCctsLti();
                        break;
                    case 17:
                        configuration.requestWriteCctsCt();
                        break;
                    // Only message 200 asks for a connection priority before finishing; 207
                    // finishes all settings without it.
                    case 200:
                        configuration.requestConnectionPriority();
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    case 207:
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }
    }

    /**
     * Find-me variant used for the 500-series types when connectType is not NORMAL. It lists only
     * the CASIO immediate alert service.
     */
    private static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE };
        /**
         * Set on message 18 and read on message 8; false until 18 has run.
         */
        private boolean mIsRandomAddress = false;

        public CasioEqb500FindMeHandler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object msg) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                // Same start as CasioEqb500Handler: random addresses read CwfsBLEF, all others
                // post 18 directly.
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                case 18: {
                    InhibitServiceDiscoveryServer server =
                        getConnectWatchClient().getInhibitServiceDiscoveryServer();

                    // A null discovery server leaves the flag false.
                    mIsRandomAddress = (server != null && server.isLimitedRandomAddress());

                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                // With a limited random address the sequence ends here after a connection-priority
                // request. Otherwise the CVSS notification CCC is enabled and the end comes on
                // message 14.
                case 8:
                    if (mIsRandomAddress) {
                        configuration.requestConnectionPriority();
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                    }
                    break;
                case 14:
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }

    /**
     * EQB-510 configuration handler. It uses the same SBLE and two-pass CCC handling as the
     * EQB-500 default task, plus a DST check that compares the watch's DST version with the app's.
     */
    private static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Read once when the handler is built, so a DST update the app receives during the
         * connection is not seen by this handler.
         */
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Set when the watch's DST data is out of date but the update is held back on a pairing
         * connection; message 200 then shows a reconnect prompt.
         */
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEqb510Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object msg) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                case 5: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    if (bytes == null) {
                        configuration.requestWriteLlsAlertLevel();
                    } else {
                        configuration.updateCwfsSBLE(bytes);
                        configuration.requestWriteCwfsSBLE(bytes);
                    }
                    break;
                }
                // Unlike EQB-500 there is no SBasic step: message 7 enables the CVSS notification
                // CCC directly.
                case 7:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 6:
                    configuration.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                // The enable pass reads the DST watch state. The disable pass, after message 201,
                // turns the CVSS notification CCC off instead.
                case 13:
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsDstWatchState();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                // The payload may be null and is passed on unchanged; DstWatchStateValuesCreator
                // builds the values that are written back.
                case 34: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), bytes));
                    break;
                }
                case 202:
                    configuration.requestReadCwfsVersionInformation();
                    break;
                // Notifies only when this connection updated DST; otherwise the case does nothing
                // and sends nothing further.
                case 38:
                    if (mIsUpdatedDstVersion) {
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                // Compares the DST version in the version bytes with mAppWatchVersion. Example:
                // with the watch at 5 and the app at 6, a normal reconnect sends DST data. The
                // same mismatch on a pairing connect with on-pairing update disabled only writes
                // version 5 back and sets the reconnect-prompt flag.
                case 37: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    // Missing version bytes fail the whole sequence with MSG_FAILED.
                    if (bytes == null) {
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);

                    if (version == mAppWatchVersion) {
                        configuration.requestWriteCwfsVersionInformation(version);
                    } else {
                        if (!isPairingConnect() || CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            configuration.requestSendDstData(false);
                        } else {
                            mSendReconnectToUpdateDstRuleNotification = true;
                            configuration.requestWriteCwfsVersionInformation(version);
                        }
                    }
                    break;
                }
                // Reached after the DST data has been sent. The flag records the update so message
                // 38 can notify, and the app's version is written so the watch reports it from
                // then on.
                case 100:
                    mIsUpdatedDstVersion = true;
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;

                case 36:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteIasAl();
                    break;

                case 14:
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        if (!isFinishedNotifiedSetting()) {
                            // Setting has succeeded, you need to wait for the watch to return a notification response
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    break;

                // The boolean result of notifyOnFinishIfNeeded gates the reconnect prompt, so the
                // prompt is set only when that call returns true and the DST update was deferred.
                case 200:
                    finishWriteNotifiedSetting();
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }
                    break;
                case 201:
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;
            }
        }
    }

    /**
     * ECB-500 handler with the same shape as EQB-510. It adds an SALM read in the enable pass and
     * reads the DST watch state on message 15. It builds DST values with
     * getDstWatchStateValuesOn5427, sends DST data with true, and has a find-me success path on
     * 208.
     */
    private static final class CasioEcb500Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        private final int mAppWatchVersion = getDstVersion();
        private boolean mSendReconnectToUpdateDstRuleNotification = false;

        public CasioEcb500Handler(Looper looper, BleConfiguration configuration) {
            super(looper, configuration);
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        @Override
        protected void onHandleMessage(int what, Object msg) {
            final BleConfiguration configuration = getConfiguration();
            switch (what) {
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
                    }
                    configuration.requestReadCwfsSBLE();
                    break;
                case 5: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    if (bytes == null) {
                        configuration.requestWriteLlsAlertLevel();
                    } else {
                        configuration.updateCwfsSBLE(bytes);
                        configuration.requestWriteCwfsSBLE(bytes);
                    }
                    break;
                }
                case 6:
                    configuration.requestWriteLlsAlertLevel();
                    break;
                case 4:
                    SystemClock.sleep(100);
                    configuration.requestWriteCvssANotComSetNotCcc(true);
                    break;
                case 13:
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsSALM();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 7:
                    configuration.requestWriteCiasAlCcc(true);
                    break;
                case 8:
                    configuration.requestWriteCvssANotWReqNotCcc(true);
                    break;
                case 15:
                    configuration.requestReadCwfsDstWatchState();
                    break;
                case 34: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValuesOn5427(getGattClientService(), getConnectWatchClient(), bytes));
                    break;
                }
                case 202:
                    configuration.requestReadCwfsVersionInformation();
                    break;
                case 38:
                    if (mIsUpdatedDstVersion) {
                        sendDstRuleUpdatedNotification(getGattClientService(), mAppWatchVersion);
                    }
                    break;
                case 37: {
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    if (bytes == null) {
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);

                    if (version == mAppWatchVersion) {
                        configuration.requestWriteCwfsVersionInformation(version);
                    } else {
                        // Same deferral rule as EQB-510, but requestSendDstData receives true
                        // here.
                        if (!isPairingConnect() || CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            configuration.requestSendDstData(true);
                        } else {
                            mSendReconnectToUpdateDstRuleNotification = true;
                            configuration.requestWriteCwfsVersionInformation(version);
                        }
                    }
                    break;
                }
                case 100:
                    mIsUpdatedDstVersion = true;
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;

                case 36:
                    SystemClock.sleep(WAIT_TIME_WRITE_IAS_AL);
                    configuration.requestWriteIasAl();
                    break;

                case 14:
                    if (mWriteEnableCccInConfig) {
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        if (!isFinishedNotifiedSetting()) {
                            // Setting has succeeded, you need to wait for the watch to return a notification response
                            setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                        }
                    } else {
                        configuration.requestWriteCctsCt();
                    }
                    break;

                case 200:
                    finishWriteNotifiedSetting();
                    if (configuration.notifyOnFinishIfNeeded() && mSendReconnectToUpdateDstRuleNotification) {
                        setConnectedMessage(getGattClientService().getString(R.string.lib_please_reconnect_the_watch_to_update));
                    }
                    break;
                case 201:
                    mWriteEnableCccInConfig = false;
                    configuration.requestWriteCvssANotWReqNotCcc(false);
                    break;
                // Records SUCCESS_FINDME before closing the notified phase so the finish
                // notification carries that cause.
                case 208:
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }

	/**
	 * CASIO SHB100向けの設定ハンドラです. <br>
	 * FindMe中とFindMe中以外で接続処理の内容を変更しています. <br>
	 */
	private static final class CasioShb100Handler extends BleConfiguration.ConfigurationHandlerBase
	{
		/** 接続に必要なのプライマリUUIDs */
		private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] { BleConstants.GattUuid.TX_POWER_SERVICE, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE };

		/** タスクハンドラ. 再接続か新規接続によって処理を切り替えます */
		private volatile IHandlerTask mHandlerTask;

		/** 現在の接続の種別 */
		private int mKindsOfConnection = -1;

		/** アプリ内で保持するDSTバージョン */
		private final int mAppWatchVersion;

		/** Google Analytics リセット判定フラグ. */
		private boolean mIsNeedResetGoogleAnalyticsData = false;

		/** DST情報をアップデート実行済かを判定するフラグ. */
		private boolean mIsUpdatedDstVersion = false;

		/**
		 * Picks the first-half task before any message can run. A registered watch starts the
		 * reconnect task, which reads AI first; an unregistered one starts the new-connection
		 * task, which reads the name first. mKindsOfConnection stays -1 until BLEF is read, and
		 * mAppWatchVersion is fixed here for the whole connection.
		 */
		public CasioShb100Handler( Looper aLooper, BleConfiguration aConfig )
		{
			super( aLooper, aConfig );
			// 登録済のDevice情報があるかを判定して再接続か新規接続かどちらかの処理を最初に割り当てる.
			if ( isRegisteredWatchInfo() )
			{
				this.mHandlerTask = new FirstHalfReconnectHandlerTask();
			}
			else
			{
				this.mHandlerTask = new FirstHalfNewConnectHandlerTask();
			}
			this.mAppWatchVersion = getDstVersion();
		}

		/**
		 * Every message goes to the current task. Tasks replace mHandlerTask only through
		 * startSecondHalfTask, so there is no code-based dispatch at this level.
		 */
		@Override
		protected void onHandleMessage( int aWhat, Object aExtra )
		{
			this.mHandlerTask.onHandleMessage( aWhat, aExtra );
		}

		/**
		 * 設定処理の前半が問題なく完了した場合. <br>
		 * 現在の接続種別によってFindMe中の処理を設定します.
		 */
		private void startSecondHalfTask()
		{
			// Called once the first half succeeds. A kinds value of 2 switches to the FindMe task
			// and enables the CIAS CCC. Values 0 and 1 start with an SBLE read. Any other value
			// posts 6, so the connect task skips the SBLE read and write.
			if ( this.mKindsOfConnection == 2 )
			{
				this.mHandlerTask = new SecondHalfFindMeHandlerTask();
				getConfiguration().requestWriteCiasAlCcc( true );
			}
			else
			{
				this.mHandlerTask = new SecondHalfConnectHandlerTask();
				switch ( this.mKindsOfConnection )
				{
					case 0:
					case 1:
						getConfiguration().requestReadCwfsSBLE();
						break;
					// Example: kinds 3 or 4 come here, so case 5 of the connect task never runs
					// and the sequence starts at message 6.
					default:
						// SBLEの読み書きを行わずに次処理へ
						this.sendEmptyMessage( 6 );
						break;
				}
			}
		}

		@Override
		protected BleConstants.GattUuid[] getPrimaryServiceUuids()
		{
			return PRIMARY_SERVICE_UUIDS;
		}

		// -----------------------
		//

		/**
		 * 再接続時の前半の処理タスク.
		 *
		 */
		private class FirstHalfReconnectHandlerTask implements IHandlerTask
		{
			/**
			 * Reconnect order as issued: read CwfsAi on 2, check the AI result on 25, read BLEF,
			 * evaluate the kinds on 18, write the stored watch name, then start the second half on
			 * 24.
			 */
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					case 2:
						if ( isWaitOnFirstWrite() )
						{
							// 2秒スリープ.
							SystemClock.sleep( WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED );
						}
						config.requestReadCwfsAi();
						break;
					// A non-byte[] result fails immediately. The kinds value is stored both here
					// and in the configuration before the multi-connection check, so it stays
					// recorded even when the check refuses.
					case 18:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection( (byte[])aExtra );
						config.setWfsBlefKindsOfConnection( mKindsOfConnection );
						// A FAILED result sets MISMATCH_KINDS_OF_CONNECTION before MSG_FAILED is
						// sent, so the failure carries its cause.
						GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection( mKindsOfConnection );
						if ( result == GattClientService.ConnectingContinueResult.FAILED )
						{
							// 接続制限の場合
							Log.d( Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection );
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						// The name written back comes from the stored WatchInfo, not from the
						// watch.
						config.requestWriteCwfsWn( config.getWatchInfo().getName() );
						break;
					// A non-Boolean payload fails the sequence. A false result disables analytics
					// for this connection, deletes the saved watch info and fails with
					// MISMATCH_AI, so the next attempt takes the new-connection path.
					case 25:
						if ( ( aExtra instanceof Boolean ) == false )
						{// 実装上の不備がある場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						boolean isJoined = ( (Boolean)aExtra ).booleanValue();
						if ( isJoined )
						{
							// 次はBLEFを読み込む
							config.requestReadCwfsBLEF();
						}
						else
						{
							// ペアリングされていない場合
							getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection( getConnectWatchClient().getDevice() );
							// 保存している接続機種を必ず削除
							config.deleteWatchInfo();
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_AI );
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						break;
					case 24:
						startSecondHalfTask();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * 新規接続時の前半の処理タスク.
		 *
		 */
		private class FirstHalfNewConnectHandlerTask implements IHandlerTask
		{
			/**
			 * Holds the name read on message 23 until message 26 copies it into WatchInfo; stays
			 * null if 26 arrives without a prior name.
			 */
			private String mReadWatchName = null;

			// -----------------------
			//

			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					// New-connection order: read the watch name, read BLEF, accept only kinds 0 or
					// 1, write CwfsAi, then save the watch info and start the second half on 26.
					case 2:
						if ( isWaitOnFirstWrite() )
						{
							// 2秒スリープ.
							SystemClock.sleep( WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED );
						}
						config.requestReadCwfsWn();
						break;
					case 23:
						if ( ( aExtra instanceof String ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						this.mReadWatchName = (String)aExtra;
						config.requestReadCwfsBLEF();
						break;
					// The first check lets the multi-connection policy refuse, and the second
					// refuses any kinds other than 0 or 1 for a new connection. An accepted
					// connection sets mIsNeedResetGoogleAnalyticsData, which later selects the END
					// analytics transfer.
					case 18:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection( (byte[])aExtra );
						config.setWfsBlefKindsOfConnection( mKindsOfConnection );
						GattClientService.ConnectingContinueResult result = getConnectingContinueResultForRestrictMultiConnection( mKindsOfConnection );
						if ( result == GattClientService.ConnectingContinueResult.FAILED )
						{
							// 接続制限の場合
							Log.d( Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection );
							setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						switch ( mKindsOfConnection )
						{
							case 0:
							case 1:
								// ペアリング処理
								mIsNeedResetGoogleAnalyticsData = true;
								break;
							default:
								Log.d( Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection." );
								setFailureCause( BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION );
								sendEmptyMessage( MSG_FAILED );
								return;
						}
						config.requestWriteCwfsAi();
						break;
					// The name is copied only when one was read. Watch info is saved unless the
					// device type is part-time-link-and-always-connect, and the second half starts
					// either way.
					case 26:
						WatchInfo watchInfo = config.getWatchInfo();
						if ( this.mReadWatchName != null )
						{
							watchInfo.setName( this.mReadWatchName );
						}
						if ( !getDeviceType().isPartTimeLinkAndAlwaysConnect() )
						{
							getGattClientService().saveWatchInfo( watchInfo );
						}
						startSecondHalfTask();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * FindMe中に行う処理タスク. <br>
		 * FindMeの終了を待つようになっています.
		 *
		 */
		private class SecondHalfFindMeHandlerTask implements IHandlerTask
		{
			/**
			 * Both handled codes end the connection in the same way. Pending MSG_FAILED messages
			 * are removed first, so a queued failure cannot arrive after SUCCESS_FINDME has been
			 * recorded.
			 */
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					case 208:
						removeMessages( MSG_FAILED );
						setFailureCause( BleConfiguration.FailureCause.SUCCESS_FINDME );
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					case 8:
						removeMessages( MSG_FAILED );
						setFailureCause( BleConfiguration.FailureCause.SUCCESS_FINDME );
						finishAllSettings();
						getConfiguration().notifyOnFinishIfNeeded();
						break;
					default:
						break;
				}
			}
		}

		/**
		 * FindMe中以外の場合処理タスク.
		 *
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask
		{
			/**
			 * Main second half: SBLE, analytics transfer, DST version check, DST write, current
			 * time and finish. Several of these steps branch on mKindsOfConnection.
			 */
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				BleConfiguration config = getConfiguration();
				switch ( aWhat )
				{
					// Here a missing SBLE payload fails the sequence, unlike the G-SHOCK handlers,
					// which skip ahead.
					case 5:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						byte[] swch = (byte[])aExtra;
						config.updateCwfsSBLE( swch );
						config.requestWriteCwfsSBLE( swch );
						break;
					case 6:
						sendEmptyMessage( 303 );
						break;
					// Kinds 3 and 4 write the current time without waiting for a response; all
					// other kinds wait.
					case 36:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							config.requestWriteCctsCtNoWaitResponse();
						}
						else
						{
							config.requestWriteCctsCt();
						}
						break;
					// Chooses the analytics transfer. A first connection uses END with true.
					// Otherwise kinds 0 or 1 use ABORT with true and kinds 3 uses ABORT with
					// false. Any other kinds skips the transfer and reads version information
					// directly, the same request message 102 makes.
					case 303:
						if ( mIsNeedResetGoogleAnalyticsData )
						{
							// 初接続時のみGoogleAnalyticsリセット処理を実施.
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.END, true );
						}
						else if ( ( mKindsOfConnection == 0 ) || ( mKindsOfConnection == 1 ) )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, true );
						}
						else if ( mKindsOfConnection == 3 )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, false );
						}
						else
						{
							// 次はCWFSのVersionInformationを読み込み
							config.requestReadCwfsVersionInformation();
						}
						break;
					case 102:
						config.requestReadCwfsVersionInformation();
						break;
					// Equal versions go straight to reading the DST watch state; unequal versions
					// write DST data with false, and missing bytes fail. Example: watch 4 and app
					// 4 read the state; watch 3 and app 4 write DST data, after which message 101
					// records the update.
					case 37:
						byte[] versionInformation = null;
						if ( aExtra instanceof byte[] )
						{
							versionInformation = (byte[])aExtra;
						}
						if ( versionInformation == null )
						{
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						// アプリ内に保持しているDSTバージョンと接続機器のDSTバージョンを比較する.
						final int connectDeviceVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion( versionInformation );
						if ( connectDeviceVersion == mAppWatchVersion )
						{
							// 次はDSTの読み出しを行う.
							config.requestReadCwfsDstWatchState();
							break;
						}
						else
						{
							// バージョンが相違している場合はDST情報を書き込む.
							config.requestWriteDstData( false );
							break;
						}
					case 101:
						this_setUpdatedDstVersion();
						config.requestWriteCwfsVersionInformation( mAppWatchVersion );
						break;
					// Notifies only if message 101 ran during this connection; the DST watch state
					// is read in both cases.
					case 38:
						// mIsUpdatedDstVersionがtrueの場合はアップデートを行った
						if ( mIsUpdatedDstVersion )
						{
							// DSTアップデートを行った旨の通知を生成
							sendDstRuleUpdatedNotification( getGattClientService(), mAppWatchVersion );
						}
						// 次はDSTの状態を読み込む
						config.requestReadCwfsDstWatchState();
						break;
					// A non-byte[] payload is passed on as null rather than failing the sequence.
					case 34:
						byte[] dstWatchState = null;
						if ( aExtra instanceof byte[] )
						{
							dstWatchState = (byte[])aExtra;
						}
						// DSTを設定する.
						config.requestWriteCwfsDstWatchStateValues( DstWatchStateValuesCreator.getDstWatchStateValues( getGattClientService(), getConnectWatchClient(), dstWatchState ) );
						break;
					// Kinds 3 and 4 finish with SUCCESS_AND_DISCONNECT and no pause; other kinds
					// sleep 1 s on the handler thread first. Kinds 3 alone records an auto-connect
					// history entry, the same steps updateWatchDataOnConnected performs.
					case 200:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							setFailureCause( BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT );
						}
						else
						{
							SystemClock.sleep( 1000 );
						}
						if ( mKindsOfConnection == 3 )
						{
							// 接続履歴を記録
							WatchInfo watchInfo = config.getWatchInfo();
							long millis = watchInfo.addAutoConnectHistory();
							getGattClientService().updateWatchInfo( watchInfo );
							CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond( watchInfo, millis );
						}
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					default:
						break;
				}
			}

			/**
			 * Only sets the flag; the caller issues the version write that follows.
			 */
			private void this_setUpdatedDstVersion()
			{
				// 次はDSTの書き込みを行う.
				mIsUpdatedDstVersion = true;
			}
		}
	}

	/**
	 * QW5519向けの設定ハンドラです.
	 */
	private static final class QW5519Handler extends UseAllFeaturesModelHandlerBase
	{
		/** DST情報をアップデート実行済かを判定するフラグ. */
		private boolean mIsUpdatedDstVersion = false;

		/** アプリ内で保持するDSTバージョン */
		private final int mAppWatchVersion = getDstVersion();

		/** ModuleIdを読み込むか */
		private final boolean mReadModuleId;

		/**
		 * createHandler fixes the flag: false for EQB_501, true for EQB_800, EQB_900 and GST_B100.
		 */
		public QW5519Handler( Looper looper, BleConfiguration configuration, boolean mReadModuleId )
		{
			super( looper, configuration );
			this.mReadModuleId = mReadModuleId;
		}

		/**
		 * Skips the air-data watch-setting write the base class performs here, so
		 * mUpdateReturnWatchSetting stays false. nextReadKindsOfConnection then goes straight to
		 * the name write, or to the second half for kinds 0x80.
		 */
		@Override
		protected void onReadKindsOfConnection()
		{
			nextReadKindsOfConnection();
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask()
		{
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask
		{
			@Override
			public void onHandleMessage( int aWhat, Object aExtra )
			{
				Log.d( Log.Tag.BLUETOOTH, "QW5519Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat );
				BleConfiguration config = getConfiguration();

				switch ( aWhat )
				{
					case 5:
						if ( ( aExtra instanceof byte[] ) == false )
						{// 読み込めなかった場合
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						byte[] swch = (byte[])aExtra;
						config.updateCwfsSBLE( swch );
						config.requestWriteCwfsSBLE( swch );
						break;
					// With module ID reading off, 43 is posted with no payload; the module ID
					// block below then does nothing and only the analytics choice runs.
					case 6:
						if ( mReadModuleId )
						{
							config.requestReadCwfsModuleId();
						}
						else
						{
							// ModuleIdを読み込まずに次処理へ
							sendEmptyMessage( 43 );
						}
						break;
					// The module ID hex string replaces the stored one only when it is non-empty
					// and different. The serial is then cleared because it belongs to the old
					// module, and the watch info is saved. requestGetSerialAsync runs whenever
					// bytes were read, changed or not.
					case 43:
						if ( aExtra instanceof byte[] )
						{
							byte[] byteArray = (byte[])aExtra;
							String moduleId = CasioLibUtil.toHexStringNoSpace( byteArray );

							WatchInfo watchInfo = config.getWatchInfo();

							GattClientService service = getGattClientService();
							// ModuleIdが変わった場合、Serialを無効
							if ( !TextUtils.isEmpty( moduleId ) && !moduleId.equals( watchInfo.getModuleId() ) )
							{
								watchInfo.setModuleId( moduleId );
								watchInfo.setSerial( null );
								service.updateWatchInfo( watchInfo );
							}
							config.requestGetSerialAsync();
						}

						// Same analytics choice as the SHB-100 handler: END for a first
						// connection, then ABORT with true for kinds 0 or 1 and ABORT with false
						// for kinds 3. Any other kinds goes straight to version information.
						if ( mIsNeedResetGoogleAnalyticsData )
						{
							// 初接続時のみGoogleAnalyticsリセット処理を実施.
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.END, true );
						}
						else if ( ( mKindsOfConnection == 0 ) || ( mKindsOfConnection == 1 ) )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, true );
						}
						else if ( mKindsOfConnection == 3 )
						{
							config.requestTransGoogleAnalyticsData( ConvoyDataReceiveServer.TimeOutType.ABORT, false );
						}
						else
						{
							// 次はCWFSのVersionInformationを読み込み
							config.requestReadCwfsVersionInformation();
						}
						break;
					case 36:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							config.requestWriteCctsCtNoWaitResponse();
						}
						else
						{
							config.requestWriteCctsCt();
						}
						break;
					// Same finish as SHB-100: the disconnect cause for kinds 3 and 4, a one-second
					// sleep otherwise, and a history entry only for kinds 3.
					case 200:
						if ( ( mKindsOfConnection == 3 ) || ( mKindsOfConnection == 4 ) )
						{
							setFailureCause( BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT );
						}
						else
						{
							SystemClock.sleep( 1000 );
						}
						if ( mKindsOfConnection == 3 )
						{
							// 接続履歴を記録
							WatchInfo watchInfo = config.getWatchInfo();
							long millis = watchInfo.addAutoConnectHistory();
							getGattClientService().updateWatchInfo( watchInfo );
							CasioLib.getInstance().getDBHelper().insertOrUpdateLastAdjustmentTimeMillisecond( watchInfo, millis );
						}
						finishAllSettings();
						config.notifyOnFinishIfNeeded();
						break;
					case 102:
						config.requestReadCwfsVersionInformation();
						break;
					// DST version check as in SHB-100: equal versions read the DST state, unequal
					// ones write DST data with false.
					case 37:
						byte[] versionInformation = null;
						if ( aExtra instanceof byte[] )
						{
							versionInformation = (byte[])aExtra;
						}
						if ( versionInformation == null )
						{
							sendEmptyMessage( MSG_FAILED );
							break;
						}
						// アプリ内に保持しているDSTバージョンと接続機器のDSTバージョンを比較する.
						final int connectDeviceVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion( versionInformation );
						if ( connectDeviceVersion == mAppWatchVersion )
						{
							// 次はDSTの読み出しを行う.
							config.requestReadCwfsDstWatchState();
							break;
						}
						else
						{
							// バージョンが相違している場合はDST情報を書き込む.
							config.requestWriteDstData( false );
							break;
						}
					case 101:
						// 次はDSTの書き込みを行う.
						mIsUpdatedDstVersion = true;
						config.requestWriteCwfsVersionInformation( mAppWatchVersion );
						break;
					case 38:
						// mIsUpdatedDstVersionがtrueの場合はアップデートを行った
						if ( mIsUpdatedDstVersion )
						{
							// DSTアップデートを行った旨の通知を生成
							sendDstRuleUpdatedNotification( getGattClientService(), mAppWatchVersion );
						}
						// 次はDSTの状態を読み込む
						config.requestReadCwfsDstWatchState();
						break;
					case 34:
						byte[] dstWatchState = null;
						if ( aExtra instanceof byte[] )
						{
							dstWatchState = (byte[])aExtra;
						}
						// DSTを設定する.
						config.requestWriteCwfsDstWatchStateValues( DstWatchStateValuesCreator.getDstWatchStateValues( getGattClientService(), getConnectWatchClient(), dstWatchState ) );
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Second half for QW5501 models: SBLE, module ID, analytics transfer, air data, leap-second
	 * information, DST state and current time. The kinds value only matters for the current-time
	 * write and the finish.
	 */
	private static final class QW5501Handler extends UseAllFeaturesModelHandlerBase {
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH, "QW5501Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="+aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch(aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							sendEmptyMessage(MSG_FAILED);
							break;
						}
						configuration.updateCwfsSBLE(data);
						configuration.requestWriteCwfsSBLE(data);
					}
					break;
					case 6: {
						configuration.requestReadCwfsModuleId();
					}
					break;
					case 34: {
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
					} break;
					// Analytics data kept from message 102 is sent through the AWS sender only
					// when it exists, the device type allows sending from the usage area, and
					// isEnableDataSize() is true. The current time is written in every case.
					case 36: {
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					case 43: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							data = null;
						}
						if (data != null) {
							// Module ID が違う場合は更新する
							String moduleId = CasioLibUtil.toHexStringNoSpace(data);
							WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								// モジュールIDが変わった場合はシリアルを改めて読むように
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// Unlike most handlers there is no kinds check: any connection that is not
						// the first uses ABORT with true, whatever its kinds value.
						if (mIsNeedResetGoogleAnalyticsData) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
						}
					}
					break;

					case 45: {
						configuration.requestReadCwfsDstWatchState();
					}
					break;

					// A payload of another type leaves mWatchGoogleAnalyticsInfo unchanged, so a
					// later message 36 sends whatever is already kept, or nothing while it is
					// still null.
					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObject;
						}
						// AirData Write
						configuration.requestWriteAirData(mKindsOfConnection);
					}
					break;

					// Leap-second information is written on 108; in this handler the DST state is
					// read on 45.
					case 108: {
						// Timezone Write (Leap Second)
						configuration.requestWriteCwfsLeapSecondInformation();
					}
					break;
					// Ends like the other models, but the history entry goes through
					// updateWatchDataOnConnected, which acts only for kinds 3.
					case 200:{
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} break;
				}// switch
			}
		}
		/**
		 * Set on message 102 and read on 36. It lives on the handler, so every second-half task
		 * created by this handler sees the same value.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5501Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

	}


	/**
	 * Second half for QW5526 models. It reads a watch condition and uses it to decide whether RAM
	 * data, the analytics transfer and air data are written at all.
	 */
	private static final class QW5526Handler extends UseAllFeaturesModelHandlerBase {
		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH, "QW5526Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							sendEmptyMessage(MSG_FAILED);
							break;
						}
						configuration.updateCwfsSBLE(data);
						configuration.requestWriteCwfsSBLE(data);
					}
					break;
					case 6: {
						configuration.requestReadCwfsModuleId();
					}
					break;
					case 34: {
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(),data));
					} break;
					case 36: {
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					// Module ID handling is the same as in QW5519. Afterwards, models flagged
					// isNeedReadQxCodeOnConfig read the QxCode first, handled on 58; all others go
					// straight to the watch condition.
					case 43: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							data = null;
						}
						if (data != null) {
							// Module ID が違う場合は更新する
							String moduleId = CasioLibUtil.toHexStringNoSpace(data);
							WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								// モジュールIDが変わった場合はシリアルを改めて読むように
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// QxCodeが必要な機種は読み込む
						if (getDeviceType().isNeedReadQxCodeOnConfig()) {
							configuration.requestReadCwfsQxCode();
						} else {
							configuration.requestReadCwfsWatchCondition();
						}
					}
					break;

					// A missing condition fails the sequence. Otherwise the bytes are copied, and
					// the RAM-data rule chooses between writing RAM data of type MTU_SIZE and
					// posting 109.
					case 46: {
						if (!(aObject instanceof byte[])) {
							sendEmptyMessage(MSG_FAILED);
							break;
						}
						final byte[] data = (byte[]) aObject;
						setWatchConditionResult(data);

						if (isEnableWatchConditionForWriteRamData()) {
							configuration.requestWriteWatchRamData(WatchRamDataWriter.RamDataType.MTU_SIZE);
						} else {
							// RAMデータを書き込まない場合は次の処理へ進める
							sendEmptyMessage(109);
						}
					} break;

					// Stores the QxCode when present. A missing QxCode does not fail the sequence,
					// and the watch condition is read either way.
					case 58: {
						final byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						if (data != null) {
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							watchInfo.setQxCode(data);
							gattClientService.updateWatchInfo(watchInfo);
						}
						// WatchCondition読み込み
						configuration.requestReadCwfsWatchCondition();
					}
					break;

					// Air data is written only when isEnableWatchCondition() holds; otherwise 108
					// is posted and the sequence goes on to the DST state read.
					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObject;
						}

						// AirData Write
						if (isEnableWatchCondition()) {
							configuration.requestWriteAirData(mKindsOfConnection);
						} else {
							// AirDataを書き込まない場合は次の処理へ進める
							sendEmptyMessage(108);
						}
					}
					break;
					case 108: {
						configuration.requestReadCwfsDstWatchState();
					}
					break;
					// The analytics transfer runs only when the stored condition is enabled. When
					// it is not, and for kinds other than 0, 1 or 3 on a later connection, the
					// handler posts 102 and continues without a transfer.
					case 109: {
						if (isEnableWatchCondition()) {
							if (mIsNeedResetGoogleAnalyticsData) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else {
								if (mKindsOfConnection == 0
										|| mKindsOfConnection == 1) {
									configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
								} else if (mKindsOfConnection == 3) {
									configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
								} else {
									sendEmptyMessage(102);
								}
							}
						} else {
							sendEmptyMessage(102);
						}
					}
					break;
					// Last case in the switch, so the missing break changes nothing.
					case 200:{
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					}
				}// switch
			}
		}

		/**
		 * Copy of the last condition bytes. Null until message 46 stores one, and both rule
		 * methods return false while it is null.
		 */
		private byte[] mWatchConditionValue = null;
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5526Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

		/**
		 * Copies the array, so later changes to the caller's buffer do not affect the rule checks;
		 * message 46 calls this only after its byte[] check.
		 */
		private void setWatchConditionResult(byte[] aBytes){
			mWatchConditionValue = Arrays.copyOf(aBytes, aBytes.length);
		}

		// 電池残量と温度から、RAMデータ書き込みの可否を判定する
		private boolean isEnableWatchConditionForWriteRamData() {
			// RAM data is allowed when temperature is below 5, or when battery is below 18 and
			// temperature below 15. Example: battery 20 with temperature 10 gives false; battery
			// 15 with temperature 10 gives true; temperature 3 gives true for any battery.
			if (mWatchConditionValue == null) {
				return false;
			} else {
				int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
				int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
				if (temperature < 5) {
					return true;
				} else if (batteryLevel < 18 && temperature < 15) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Enabled when battery is at least 18 or temperature is at least 0; only both low gives
		 * false. Example: battery 10 with temperature -5 gives false, while battery 10 with
		 * temperature 0 gives true.
		 */
		private boolean isEnableWatchCondition() {
			if (mWatchConditionValue == null) {
				return false;
			} else {
				int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
				int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
				if (18 <= batteryLevel) {
					return true;
				} else if (0 <= temperature) {
					return true;
				} else {
					return false;
				}
			}
		}
	}


	/**
	 * Second half for QW5554 models, with no module ID or watch condition. Requests go in this
	 * order: analytics, exercise data, air data, DST state, current time.
	 */
	private static final class QW5554Handler extends UseAllFeaturesModelHandlerBase {

		private class SecondHalfConnectHandlerTask implements IHandlerTask {
			@Override
			public void onHandleMessage(int aWhat, Object aObject) {
				Log.d(Log.Tag.BLUETOOTH,"QW5554Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat="+aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5: {
						final byte[] data;
						if (aObject instanceof byte[]) {
							data = (byte[]) aObject;
						} else {
							 sendEmptyMessage(MSG_FAILED);
							 break;
						}
						configuration.updateCwfsSBLE(data);
						configuration. requestWriteCwfsSBLE(data);
					} break;
					// Goes from the SBLE step straight to the analytics choice. On a later
					// connection, kinds other than 0, 1 or 3 post 102 directly.
					case 6: {
						if(mIsNeedResetGoogleAnalyticsData) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else {
							if (mKindsOfConnection == 0
									|| mKindsOfConnection == 1) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (mKindsOfConnection == 3) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							}
							else{
								sendEmptyMessage(102);
							}
						}
					} break;

					case 34: {
						byte[] data = (aObject instanceof byte[]) ? (byte[]) aObject : null;
						configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(),data));
					} break;
					case 36: {
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) { // データが1件以上あるときは送信する。
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}

						if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
					} break;
					// Exercise data is transferred for kinds 0, 1 and 3; any other kinds posts 103
					// and goes straight to the air-data write.
					case 102: {
						if (aObject instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObject;
						}
						if (mKindsOfConnection == 0
								|| mKindsOfConnection == 1
								|| mKindsOfConnection == 3) {
							configuration.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE);
						} else {
							// Exerciseデータを転送しない場合は次の処理へ進める
							sendEmptyMessage(103);
						}
					} break;
					case 103: {
						// AirData Write
						configuration.requestWriteAirData(mKindsOfConnection);
					} break;
					case 108: {
						configuration.requestReadCwfsDstWatchState();
					} break;
					case 200:{
						if(mKindsOfConnection == 3
								|| mKindsOfConnection == 4){
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
					} break;
				}// switch
			}
		}
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5554Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask(){
			return new  SecondHalfConnectHandlerTask();
		}

	}
	/**
	 * Short read-only sequence for the module ID test type. It enables the AF CCC and reads
	 * version, model, device name and module ID information, then copies the cached remote values
	 * into the connecting watch info and finishes.
	 */
	private static final class ModidTest5501Handler extends BleConfiguration.ConfigurationHandlerBase {
		private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = {
				BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE
		};
		@Override
		protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
			return PRIMARY_SERVICE_UUIDS;
		}
		public ModidTest5501Handler(Looper aLooper, BleConfiguration aConfiguration) {
			super(aLooper, aConfiguration);
		}

		@Override
		protected void onHandleMessage(final int aWhat, final Object aObject) {
			BleConfiguration configuration = getConfiguration();

			switch(aWhat) {
				case 2:{
					if(isWaitOnFirstWrite()) {
						SystemClock.sleep(WAIT_TIME_FIRST_WRITE_ON_BLUETOOTH_CHANGED);
					}
					configuration.requestWriteCwfsAfCcc(true);
				} break;
				case 3:{
					// Firmware Ver Read
					configuration.requestReadCwfsVersionInformation();
				} break;
				case 37:{
					// KISYU Read
					configuration.requestReadCwfsKisyuDataInformation();
				} break;
				case 39:{
					// DN Read
					configuration.requestReadGapsDn();
				} break;
				// Final step. The remote value cache is copied into the watch info before
				// finishAllSettings, so the finish notification follows the update.
				case 43:{
					getConnectWatchClient().updateRemoteValueCacheToConnectingWatchInfo();
					finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
				} break;
				case 44:{
					// Module ID Read
					configuration.requestReadCwfsModuleId();
				} break;
			}
		}
	}

    /**
     * QW3452モデルのハンドラー
     */
    private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW3452Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Second half for QW3452. After the module ID, connections of kinds 0, 1 or 5 read the
             * watch condition and may transfer log and point-memory data, while the others go to
             * air data. Kinds 3 also writes leap-second information and transfers CEP data.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW3452Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 6:
                        setting.requestReadCwfsModuleId();
                        break;

                    case 34:
                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        setting.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    // Write Watch Time UTC
                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                            ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }

                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    // Get Watch MODULE ID
                    case 43:
                        byte[] moduleIdBytes = null;
                        if (aObj instanceof byte[])
                        {
                            moduleIdBytes = (byte[]) aObj;
                        }
                        if (moduleIdBytes != null) {
                            final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            final GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(refWatchInfo.getModuleId())) {
                                // モジュールIDを保存。
                                refWatchInfo.setModuleId(moduleId);

                                // モジュールIDを上書保存と、ここから派生して取得されるシリアルのキャッシュが残ってる場合があるのでクリア
                                refWatchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(refWatchInfo);
                            }
                            setting.requestGetSerialAsync();
                        }
                        // Kinds 0, 1 and 5 read the watch condition next; every other kinds skips
                        // it and writes air data.
                        if ((mKindsOfConnection == 0)
                                || (mKindsOfConnection == 1)
                                || (mKindsOfConnection == 5)) {
                            setting.requestReadCwfsWatchCondition();
                        }
                        else
                        {
                            setting.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    case 45:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    // Read Watch Condition
                    case 46:
                        // Stores the battery level as the latest battery log entry and saves the
                        // watch info. Log and point-memory data are transferred only if the
                        // service allows transmit on connection; otherwise 105 is posted. A
                        // non-byte[] payload fails.
                        if (aObj instanceof byte[]) {
                            final int batteryLevelInfo = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aObj);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            refWatchInfo.setBatteryLogLatest((byte)batteryLevelInfo);  // 電池残量ログを格納

                            // 対象ウォッチの情報を更新
                            final GattClientService gattClientService = getGattClientService();
                            gattClientService.updateWatchInfo(refWatchInfo);

                            if (gattClientService.isEnabledDataTransmitOnConnection()) {
                                // Trans TRANS LOG
                                setting.requestTransLogAndPointMemoryData(true);
                            } else {
                                // メモリ転送設定を無効にしている場合は、転送をしない
                                sendEmptyMessage(105);
                            }
                        }
                        else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    // Requests the log and point-memory transfer again, this time with false.
                    case 104:
                        setting.requestTransLogAndPointMemoryData(false);
                        break;

                    // Kinds 3 goes to leap-second information; other kinds write air data.
                    case 105:
                        if (mKindsOfConnection == 3) {
                            setting.requestWriteCwfsLeapSecondInformation();
                        } else {
                            setting.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    // Together with 105: kinds 3 requests leap-second information there and CEP
                    // data here, while other kinds request air data there and leap-second
                    // information here.
                    case 108:
                        if (mKindsOfConnection == 3) {
                            setting.requestTransCEPData();
                        } else {
                            setting.requestWriteCwfsLeapSecondInformation();
                        }
                        break;

                    case 200:
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }

                        // ウォッチ情報を更新
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                }
            } // @Override
        } // private class SecondHalfConnectHandlerTask implements IHandlerTask
    } // private static final class QW3452Handler extends UseAllFeaturesModelHandlerBase

    /**
     * QW3459_5536モデルのハンドラー
     */
    private static final class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW3459_5536Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Second half for QW3459 and QW5536 models: SBLE, module ID, analytics, air data, DST
             * state and current time. DST values use the WT5 city format when the device type says
             * so.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW3459_5536Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 6:
                        setting.requestReadCwfsModuleId();
                        break;

                    case 34:

                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        // isUseWT5City() picks the creator; both creators receive the payload as
                        // is, null included.
                        setting.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstLocalOffset)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    // Write Watch Time UTC
                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    // Get Watch MODULE ID
                    case 43:
                        byte[] moduleIdBytes = null;
                        if (aObj instanceof byte[])
                        {
                            moduleIdBytes = (byte[]) aObj;
                        }
                        if (moduleIdBytes != null) {
                            final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            final WatchInfo refWatchInfo = setting.getWatchInfo();
                            final GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(refWatchInfo.getModuleId())) {
                                // モジュールIDを保存。
                                refWatchInfo.setModuleId(moduleId);

                                // モジュールIDを上書保存と、ここから派生して取得されるシリアルのキャッシュが残ってる場合があるのでクリア
                                refWatchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(refWatchInfo);
                            }
                            setting.requestGetSerialAsync();
                        }

                        if (mIsNeedResetGoogleAnalyticsData){
                            // Google Analytics Data Trans END
                            setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else
                        {
                            if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3)
                            {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            }
                            else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        setting.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 108:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                } // switchの末尾
            } // onHandleMessage
        } // SecondHalfConnectHandlerTask (QW3459_5536)
    } // QW3459_5536Handler

    /**
     * QW5594用
     */
    private static final class QW5594Handler extends UseAllFeaturesModelHandlerBase {

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW5594Handler(Looper aLooper, BleConfiguration aSetting) {
            super(aLooper, aSetting);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * 接続セカンドステップ用ハンドラータスククラス
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Second half for QW5594 models, with the most kinds-dependent routing. Kinds 4 skips
             * the mission log, altitude and exercise data; kinds 3 corrects the altimeter; kinds 8
             * finishes right after a current-time write that does not wait for a response.
             */
            @Override
            public void onHandleMessage(int aWhat, Object aObj) {

                Log.d(Log.Tag.BLUETOOTH, "QW5594Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration setting = getConfiguration();
                switch (aWhat)
                {
                    case 5:
                        if (aObj instanceof byte[])
                        {
                            final byte[] ctasAlm = (byte[]) aObj;
                            setting.updateCwfsSBLE(ctasAlm);
                            setting.requestWriteCwfsSBLE(ctasAlm);
                        }
                        else
                        {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 6:
                        if (mIsNeedResetGoogleAnalyticsData){
                            setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true); // Google Analytics Data send END
                        } else {
                            if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1)) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            } else if (mKindsOfConnection == 3) {
                                setting.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;

                    case 34:

                        byte[] dstLocalOffset = null;
                        if (aObj instanceof byte[])
                        {
                            dstLocalOffset = (byte[])aObj;
                        }
                        setting.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), dstLocalOffset)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstLocalOffset));
                        break;

                    case 36:
                        // Watch Google Analytics Data Send.
                        if ((mWatchGoogleAnalyticsInfo != null) && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                                ) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, setting.getWatchInfo().getDevice());
                        }

                        // Kinds 0, 1 and 5 read SMode customize; other kinds post 51 and go on to
                        // altimeter correction or the time write.
                        if ((mKindsOfConnection == 0) || (mKindsOfConnection == 1) || (mKindsOfConnection == 5)) {
                            setting.requestReadCwfsSModeCustomize();
                        } else {
                            sendEmptyMessage(51);
                        }
                        break;

                    // Kinds 4 skips the altitude transfer and moves on to 106.
                    case 50:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            setting.requestTransAltitudeData();
                        }
                        break;

                    // Only kinds 3 requests altimeter correction; all others continue at 52.
                    case 51:
                        if (mKindsOfConnection == 3) {
                            setting.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;

                    // Write Watch Time UTC
                    case 52:
                        // Kinds 3, 4 and 8 write the current time without waiting. Kinds 8 also
                        // posts 200 at once, so it finishes without waiting for the write to
                        // complete.
                        if ((mKindsOfConnection == 3)
                                || (mKindsOfConnection == 4)
                                || (mKindsOfConnection == 8)) {
                            setting.requestWriteCctsCtNoWaitResponse();
                            if (mKindsOfConnection == 8) {
                                sendEmptyMessage(200);
                            }
                        } else {
                            setting.requestWriteCctsCt();
                        }
                        break;

                    // Example for kinds 4: 102 posts 50, 50 posts 106, 106 posts 103, and 103
                    // writes air data, skipping the mission log, altitude and exercise transfers.
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            setting.requestReadCwfsMissionLog();
                        }
                        break;

                    case 103:
                        setting.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 106:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            setting.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
                        }
                        break;

                    case 108:
                        setting.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        // Kinds 8 gets neither the disconnect cause nor the one-second sleep.
                        if ((mKindsOfConnection == 3) || (mKindsOfConnection == 4)) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }

                        // ウォッチ情報を更新
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        setting.notifyOnFinishIfNeeded();
                        break;

                    default:
                        break;
                } // switchの末尾
            } // onHandleMessage
        } // SecondHalfConnectHandlerTask (QW5594)
    } // QW5594Handler

    /**
     * Second half for QW5588 models: like QW5526 but without QxCode and RAM data. The stored watch
     * condition gates both the analytics transfer and the air-data write.
     */
    private static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;

        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5588Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        private void setWatchConditionResult(byte[] aValue) {
            this.mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
        }

        private boolean isEnableWatchCondition() {
            if (this.mWatchConditionValue == null) {
                return false;
            }
            // Enabled when battery is at least 18 or temperature is at least 0, the same rule as
            // in QW5526.
            if (18 <= RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(this.mWatchConditionValue) || RemoteCasioWatchFeaturesService.getWatchConditionTemperature(this.mWatchConditionValue) >= 0) {
                return true;
            }
            return false;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5588Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5588Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5588Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5588Handler.this.getGattClientService(), QW5588Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        if (QW5588Handler.this.mWatchGoogleAnalyticsInfo != null && QW5588Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5588Handler.this.getGattClientService().getApplicationContext()) && QW5588Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5588Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5588Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (QW5588Handler.this.mKindsOfConnection == 3 || QW5588Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    // aThreeLineDisplayCode holds the module ID hex string, and the module ID rule
                    // is the same as in the other models. The watch condition is read whether or
                    // not bytes arrived.
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5588Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    // Stores the condition first. If it is not enabled, the analytics transfer is
                    // skipped by posting 102; otherwise the usual END or ABORT choice by first
                    // connection and kinds applies.
                    case 46:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5588Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        }
                        byte[] value = (byte[]) aMsgObj;
                        QW5588Handler.this.setWatchConditionResult(value);
                        if (!QW5588Handler.this.isEnableWatchCondition()) {
                            QW5588Handler.this.sendEmptyMessage(102);
                            return;
                        } else if (QW5588Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5588Handler.this.mKindsOfConnection == 0 || QW5588Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5588Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5588Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    // Writes air data only for an enabled condition; otherwise posts 108 to read
                    // the DST state.
                    case 102:
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5588Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        if (QW5588Handler.this.isEnableWatchCondition()) {
                            configuration.requestWriteAirData(QW5588Handler.this.mKindsOfConnection);
                            return;
                        } else {
                            QW5588Handler.this.sendEmptyMessage(108);
                            return;
                        }
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5588Handler.this.mKindsOfConnection == 3 || QW5588Handler.this.mKindsOfConnection == 4) {
                            QW5588Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5588Handler.this.getBaseHandler(), QW5588Handler.this.mKindsOfConnection);
                        QW5588Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half for QW5603 models: the same steps as QW5588, but the watch condition only needs
     * to arrive as bytes. It is neither stored nor checked, and air data is always written.
     */
    private static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5603Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5603Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5603Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5603Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5603Handler.this.getGattClientService(), QW5603Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        if (QW5603Handler.this.mWatchGoogleAnalyticsInfo != null && QW5603Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5603Handler.this.getGattClientService().getApplicationContext()) && QW5603Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5603Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5603Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (QW5603Handler.this.mKindsOfConnection == 3 || QW5603Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5603Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    // The payload is only type-checked; its content does not affect the routing.
                    case 46:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5603Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        } else if (QW5603Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5603Handler.this.mKindsOfConnection == 0 || QW5603Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5603Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5603Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5603Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        configuration.requestWriteAirData(QW5603Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5603Handler.this.mKindsOfConnection == 3 || QW5603Handler.this.mKindsOfConnection == 4) {
                            QW5603Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5603Handler.this.getBaseHandler(), QW5603Handler.this.mKindsOfConnection);
                        QW5603Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Same sequence as QW5603Handler, case for case, for the EQB-1000 family.
     */
    private static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW5604Handler(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aMsgObj) {
                byte[] values;
                Log.d(Log.Tag.BLUETOOTH, "QW5604Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = QW5604Handler.this.getConfiguration();
                switch (aWhat) {
                    case 5:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5604Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        }
                        byte[] sble = (byte[]) aMsgObj;
                        configuration.updateCwfsSBLE(sble);
                        configuration.requestWriteCwfsSBLE(sble);
                        return;
                    case 6:
                        configuration.requestReadCwfsModuleId();
                        return;
                    case 34:
                        if (aMsgObj instanceof byte[]) {
                            values = (byte[]) aMsgObj;
                        } else {
                            values = null;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(QW5604Handler.this.getGattClientService(), QW5604Handler.this.getConnectWatchClient(), values));
                        return;
                    case 36:
                        if (QW5604Handler.this.mWatchGoogleAnalyticsInfo != null && QW5604Handler.this.getDeviceType().isSendAWSFromUsageArea(QW5604Handler.this.getGattClientService().getApplicationContext()) && QW5604Handler.this.mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            QW5604Handler.this.getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(QW5604Handler.this.mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                        }
                        if (QW5604Handler.this.mKindsOfConnection == 3 || QW5604Handler.this.mKindsOfConnection == 4) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                            return;
                        } else {
                            configuration.requestWriteCctsCt();
                            return;
                        }
                    case 43:
                        byte[] val = null;
                        if (aMsgObj instanceof byte[]) {
                            val = (byte[]) aMsgObj;
                        }
                        if (val != null) {
                            String aThreeLineDisplayCode = CasioLibUtil.toHexStringNoSpace(val);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService service = QW5604Handler.this.getGattClientService();
                            if (!TextUtils.isEmpty(aThreeLineDisplayCode) && !aThreeLineDisplayCode.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(aThreeLineDisplayCode);
                                watchInfo.setSerial(null);
                                service.updateWatchInfo(watchInfo);
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        return;
                    case 46:
                        if (!(aMsgObj instanceof byte[])) {
                            QW5604Handler.this.sendEmptyMessage(MSG_FAILED);
                            return;
                        } else if (QW5604Handler.this.mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        } else if (QW5604Handler.this.mKindsOfConnection == 0 || QW5604Handler.this.mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                            return;
                        } else if (QW5604Handler.this.mKindsOfConnection == 3) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            return;
                        } else {
                            QW5604Handler.this.sendEmptyMessage(102);
                            return;
                        }
                    case 102:
                        if (aMsgObj instanceof WatchGoogleAnalyticsInfo) {
                            QW5604Handler.this.mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aMsgObj;
                        }
                        configuration.requestWriteAirData(QW5604Handler.this.mKindsOfConnection);
                        return;
                    case 108:
                        configuration.requestReadCwfsDstWatchState();
                        return;
                    case 200:
                        if (QW5604Handler.this.mKindsOfConnection == 3 || QW5604Handler.this.mKindsOfConnection == 4) {
                            QW5604Handler.this.setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000L);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(QW5604Handler.this.getBaseHandler(), QW5604Handler.this.mKindsOfConnection);
                        QW5604Handler.this.finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Second half for QW3475 models. It supports parameter-manager writes for kinds 9 and 10 and a
     * current-time-manager update for kinds 13 and 14. It reads the watch condition a second time
     * after the settings, and replays return-setting data when the air-data watch-setting step
     * asked for it.
     */
    private static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {
        /**
         * Tide data setting captured on message 45 when mUpdateReturnWatchSetting is set, and
         * written back on 204; null if 45 ran without that flag.
         */
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3475Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            /**
             * True while the first watch-condition read is pending. Message 205 clears it before
             * the second read, so message 46 knows which branch to take.
             */
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aValue) {
                Log.d(Log.Tag.BLUETOOTH, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsSBLE(value);
                            configuration.requestWriteCwfsSBLE(value);
                        }
                        break;
                    }
                    // Kinds 9 and 10 first go through the advertise and connection parameter
                    // managers (55, 56, 53, 54) and reach the module ID read from there; other
                    // kinds read the module ID now.
                    case 6: {
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10)) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 43: {
                        byte[] moduleIdBytes = null;
                        if (aValue instanceof byte[]) {
                            moduleIdBytes = (byte[]) aValue;
                        }
                        if (moduleIdBytes != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId)) {
                                if (!moduleId.equals(watchInfo.getModuleId())) {
                                    watchInfo.setModuleId(moduleId);
                                    watchInfo.setSerial(null);
                                    gattClientService.updateWatchInfo(watchInfo);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        // Kinds 3 and 4 post 46 without reading the watch condition; other kinds
                        // mark this as the first read and request it.
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            sendEmptyMessage(46);
                        } else {
                            mReadWatchConditionAtFirst = true;
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    // Kinds 13 and 14 use the current-time manager, passing the
                    // disconnect-after-time flag; other kinds write leap-second information.
                    case 108: {
                        if ((mKindsOfConnection == 14) ||
                                (mKindsOfConnection == 13)) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            configuration.requestWriteCwfsLeapSecondInformation();
                        }
                        break;
                    }
                    // With return settings pending, the step-count data is rewritten first;
                    // otherwise 204 is posted.
                    case 200: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;
                    }
                    // Reached after the second condition read for kinds 128. It ends only the
                    // write phase with finishWriteSetting, because message 46 has already closed
                    // the notified phase.
                    case 209: {
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }
                        // When only a time adjustment was allowed, the configuration's kinds value
                        // is overwritten with -3 before the disconnect cause is set.
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if ((mKindsOfConnection == 3) ||
                                    (mKindsOfConnection == 4)) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    // Captures the tide data value from the remote value cache before the DST
                    // read. With multiple support enabled a DST reader is requested, which case 35
                    // handles.
                    case 45: {
                        if (mUpdateReturnWatchSetting) {
                            RemoteValueCache remoteValueCache = configuration.getWatchInfo().getRemoteValueCache();
                            mReturnTideDataAppSettingValue = remoteValueCache.getTideDataValue((byte) 2);
                        }
                        if (QW3475Handler.this.getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReader();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    // Records the battery level as the latest battery log and saves the watch
                    // info. On the first read the sequence continues with air data. On the second
                    // it closes the notified phase, and kinds 128 then posts 209 to close the
                    // write phase.
                    case 46: {
                        int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel((byte[]) aValue);
                        Log.d(Log.Tag.BLUETOOTH, "QW3475Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);
                        WatchInfo watchInfo = configuration.getWatchInfo();
                        watchInfo.setBatteryLogLatest((byte) batteryLevel);
                        GattClientService gattClientService = getGattClientService();
                        gattClientService.updateWatchInfo(watchInfo);
                        if (mReadWatchConditionAtFirst) {
                            // The first Read Watch Condition.
                            configuration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            // The second Read Watch Condition.
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();

                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }
                    case 34: {
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), QW3475Handler.this.getConnectWatchClient(), value));
                        break;
                    }
                    // Multiple-city path: a DstWatchStateValuesReader payload is turned into
                    // values with getDstWatchStateValuesOnMultiple, and any other payload fails.
                    case 35: {
                        if (aValue instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aValue;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                    getGattClientService(), QW3475Handler.this.getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 36: {
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    }
                    // Connection parameter bytes are stored and written back; missing bytes fail.
                    case 53: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsConnectionParameterManager(value);
                            configuration.requestWriteCwfsConnectionParameterManager(value);
                        }
                        break;
                    }
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsAdvertiseParameterManager(value);
                            configuration.requestWriteCwfsAdvertiseParameterManager(value);
                        }
                        break;
                    }
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    // Re-enters the finish steps through message 200.
                    case 203:
                        sendEmptyMessage(200);
                        break;
                    // Replays the tide setting captured on 45 when return settings are pending;
                    // otherwise goes on to 205.
                    case 204: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;
                    }
                    // With disconnect-after-time the sequence ends here with finishAllSettings.
                    // Otherwise kinds 9, 10, 12 and 128 read the watch condition a second time,
                    // and every other kinds closes the notified phase now. Example: kinds 0 closes
                    // here; kinds 12 closes after the second read.
                    case 205:
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        mReadWatchConditionAtFirst = false;
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10) ||
                                (mKindsOfConnection == 12) ||
                                (mKindsOfConnection == 128)) {
                            configuration.requestReadCwfsWatchCondition();
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Not final because QW5641Handler extends it. Like QW3475 but without the leap-second, tide
     * and step-count steps. The DST state is read on 108, and the second watch-condition read is
     * requested only on 200.
     */
    private static class QW5618Handler extends UseAllFeaturesModelHandlerBase {
        public QW5618Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aValue) {
                Log.d(Log.Tag.BLUETOOTH, "QW5618Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                    case 5: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsSBLE(value);
                            configuration.requestWriteCwfsSBLE(value);
                        }
                        break;
                    }
                    case 6: {
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10)) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    // Kinds 13 and 14 update the time through the current-time manager. Other
                    // kinds read the DST state, using the reader form when multiple support is on.
                    case 108: {
                        if ((mKindsOfConnection == 14) ||
                                (mKindsOfConnection == 13)) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            if (QW5618Handler.this.getConnectWatchClient().isEnableMultiple()) {
                                configuration.requestReadCwfsDstWatchStateReader();
                            } else {
                                configuration.requestReadCwfsDstWatchState();
                            }
                        }
                        break;
                    }
                    case 43: {
                        byte[] moduleIdBytes = null;
                        if (aValue instanceof byte[]) {
                            moduleIdBytes = (byte[]) aValue;
                        }
                        if (moduleIdBytes != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdBytes);
                            WatchInfo watchInfo = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId)) {
                                if (!moduleId.equals(watchInfo.getModuleId())) {
                                    watchInfo.setModuleId(moduleId);
                                    watchInfo.setSerial(null);
                                    gattClientService.updateWatchInfo(watchInfo);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        mReadWatchConditionAtFirst = true;
                        configuration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46:
                        // Only the first Read Watch condition continues the sequence here.
                        if (mReadWatchConditionAtFirst) {
                            // For the first read, kinds 9 and 10 use ABORT with true, and kinds 13
                            // and 14 use ABORT with false. Any other kinds posts 102. A second
                            // read is accepted but does nothing here.
                            if (mIsNeedResetGoogleAnalyticsData) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            } else {
                                if ((mKindsOfConnection == 9) ||
                                        (mKindsOfConnection == 10)) {
                                    configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                } else if ((mKindsOfConnection == 13) ||
                                        (mKindsOfConnection == 14)) {
                                    configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                } else {
                                    sendEmptyMessage(102);
                                }
                            }
                        }
                        break;
                    case 102: {
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    // With disconnect-after-time the sequence finishes here. Otherwise the second
                    // condition read is requested only for kinds 9, 10 and 12; for any other kinds
                    // this case sends nothing further.
                    case 200: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            break;
                        }
                        mReadWatchConditionAtFirst = false;
                        if ((mKindsOfConnection == 9) ||
                                (mKindsOfConnection == 10) ||
                                (mKindsOfConnection == 12)) {
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    case 203:
                        sendEmptyMessage(200);
                        break;
                    // Kinds 3 and 4 finish with the disconnect cause. Other kinds without
                    // disconnect-after-time sleep 1 s before the watch data update and
                    // finishAllSettings.
                    case 209: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if ((mKindsOfConnection == 3) ||
                                    (mKindsOfConnection == 4)) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            } else {
                                SystemClock.sleep(1_000);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 34: {
                        byte[] value = null;
                        if (aValue instanceof byte[]) {
                            value = (byte[]) aValue;
                        }
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), QW5618Handler.this.getConnectWatchClient(), value));
                        break;
                    }
                    case 35: {
                        if (aValue instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader =
                                    (DstWatchStateValuesCreator.DstWatchStateValuesReader) aValue;
                            configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(
                                    getGattClientService(), QW5618Handler.this.getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 36: {
                        if ((mKindsOfConnection == 3) ||
                                (mKindsOfConnection == 4)) {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 53: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsConnectionParameterManager(value);
                            configuration.requestWriteCwfsConnectionParameterManager(value);
                        }
                        break;
                    }
                    case 54:
                        configuration.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if (!(aValue instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                        } else {
                            byte[] value = (byte[]) aValue;
                            configuration.updateCwfsAdvertiseParameterManager(value);
                            configuration.requestWriteCwfsAdvertiseParameterManager(value);
                        }
                        break;
                    }
                    case 56:
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * BLE Configuration's handler for QW5641, which connects like QW5618.
     */
    private static final class QW5641Handler extends QW5618Handler {
        public QW5641Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }
    }

    /**
     * BLE Configuration's handler for QW5623 and QW5624.<br/>
     * QW5623, QW5624 is using CWFS.
     * 
     */
    private static final class QW5623_5624Handler extends UseAllFeaturesModelHandlerBase {

        /**
         * Instance of WatchGoogleAnalyticsInfo.<br/>
         * Updated when the Google Analytics data has been received (message 102).
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        
        /**
         * Same sequence as QW5618Handler, except that the analytics info is kept on 102 and may be
         * sent through the AWS sender on 36.
         */
        public QW5623_5624Handler(Looper aLooper, BleConfiguration aHandler) {
            super(aLooper, aHandler);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * The main task of this handler.<br/>
         * 
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            /**
             * Whether the current watch condition read is the first one (before the settings are written).
             */
            private boolean mReadWatchConditionAtFirst = true;

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5623_5624Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration handler = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsSBLE(data);
                            // write back the updated value
                            handler.requestWriteCwfsSBLE(data);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 6: {
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            handler.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            handler.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 43: {
                        // check the module ID that has been read
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        if (data != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(data);
                            WatchInfo wi = handler.getWatchInfo();
                            final GattClientService gcs = getGattClientService();
                            if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(wi.getModuleId())) {
                                wi.setModuleId(moduleId);
                                wi.setSerial(null);
                                gcs.updateWatchInfo(wi);
                            }

                            handler.requestGetSerialAsync();
                        }

                        // read the watch condition again
                        mReadWatchConditionAtFirst = true;
                        handler.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46: {
                        if (mReadWatchConditionAtFirst) {
                            if (mIsNeedResetGoogleAnalyticsData) {
                                handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            } else {
                                if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                                    handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                                } else if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                                    handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                                } else {
                                    sendEmptyMessage(102);
                                }
                            }
                        }
                        break;
                    }
                    case 53: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsConnectionParameterManager(data);
                            // write back the updated value
                            handler.requestWriteCwfsConnectionParameterManager(data);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 54:
                        handler.requestReadCwfsModuleId();
                        break;
                    case 55: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsAdvertiseParameterManager(data);
                            // write back the updated value
                            handler.requestWriteCwfsAdvertiseParameterManager(data);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 56:
                        handler.requestReadCwfsConnectionParameterManager();
                        break;
                    case 200: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            // finish here when the connection is to be closed after writing the current time
                            handler.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            handler.notifyOnFinishIfNeeded();
                            break;
                        }
                        // Marks the next condition read as the second one, which message 46
                        // ignores.
                        mReadWatchConditionAtFirst = false;
                        if (mKindsOfConnection == 9
                                || mKindsOfConnection == 10
                                || mKindsOfConnection == 12) {
                            handler.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    case 203: {
                        sendEmptyMessage(200);
                        break;
                    }
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        handler.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    case 36: {
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo,
                                    handler.getWatchInfo().getDevice());
                        }

                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            handler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            handler.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 209: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            handler.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        handler.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 108: {
                        if (mKindsOfConnection == 13 || mKindsOfConnection == 14) {
                            handler.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            if (getConnectWatchClient().isEnableMultiple()) {
                                handler.requestReadCwfsDstWatchStateReader();
                            } else {
                                handler.requestReadCwfsDstWatchState();
                            }
                        }
                        break;
                    }
                    case 35: {
                        if ((aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader)) {
                            DstWatchStateValuesCreator.DstWatchStateValuesReader reader = (DstWatchStateValuesCreator.DstWatchStateValuesReader) aObj;
                            handler.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(),
                                    getConnectWatchClient(), reader));
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;
                    }
                    case 34: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        handler.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

    }

    private static final class QW5602Handler extends UseAllFeaturesModelHandlerBase {


        /**
         * Instance of WatchGoogleAnalyticsInfo.<br/>
         * Updated when the Google Analytics data has been received (message 102).
         */
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        
        public QW5602Handler(Looper aLooper, BleConfiguration aHandler) {
            super(aLooper, aHandler);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        /**
         * Second half for QW5602. Fish and exercise data transfers come after analytics, followed
         * by air data. Before the current time it reads SModeCustomize2 for kinds 0, 1 and 5 and
         * corrects the altimeter for kinds 3.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5602Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                BleConfiguration handler = getConfiguration();

                switch (aWhat) {
                    case 5: {
                        if ((aObj instanceof byte[])) {
                            byte[] data = (byte[]) aObj;
                            handler.updateCwfsSBLE(data);
                            // write back the updated value
                            handler.requestWriteCwfsSBLE(data);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }

                        break;
                    }
                    case 6: {
                        if (mIsNeedResetGoogleAnalyticsData) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            handler.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                        break;
                    }
                    case 34: {
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[]) aObj;
                        }
                        handler.requestWriteCwfsDstWatchStateValues(getDeviceType().isUseWT5City()
                                ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(), getConnectWatchClient(), data)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), data));
                        break;
                    }
                    case 36: {
                        if (mWatchGoogleAnalyticsInfo != null && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext()) &&
                                mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, handler.getWatchInfo().getDevice());
                        }

                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1 || mKindsOfConnection == 5) {
                            handler.requestReadCwfsSModeCustomize2();
                        } else {
                            sendEmptyMessage(57);
                        }
                        break;
                    }
                    case 52: {
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            handler.requestWriteCctsCtNoWaitResponse();
                        } else {
                            handler.requestWriteCctsCt();
                        }
                        break;
                    }
                    case 57: {
                        if (mKindsOfConnection == 3) {
                            handler.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;
                    }
                    case 108: {
                        handler.requestReadCwfsDstWatchState();
                        break;
                    }
                    // No one-second sleep for any kinds in this handler; kinds 3 and 4 still get
                    // the disconnect cause.
                    case 200: {
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }

                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();

                        handler.notifyOnFinishIfNeeded();
                        break;
                    }
                    case 301: {
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(103);
                        } else {
                            handler.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW5602);
                        }
                        break;
                    }
                    // Kinds 4 skips the fish data and, through 301, the exercise data, reaching
                    // the air-data write on 103.
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(301);
                        } else {
                            handler.requestTransFishData();
                        }
                        break;
                    }
                    case 103: {
                        handler.requestWriteAirData(mKindsOfConnection);
                        break;
                    }

                    default:
                        break;
                }
            }
        }

    }

	/**
	 * BLE Configuration's handler for QW5657, which connects like QW5672.
	 */
	private static final class QW5657Handler extends QW5672Handler {
		public QW5657Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
			super(aLooper, aBleConfiguration);
		}
	}

	/**
	 * Not final because QW5657Handler extends it. Standard sequence: SBLE, module ID, watch
	 * condition, analytics, air data, DST state, current time. The watch condition is only
	 * type-checked.
	 */
	private static class QW5672Handler extends UseAllFeaturesModelHandlerBase {

		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW5672Handler(final Looper aMainLooper, final BleConfiguration aBleConfiguration) {
			super(aMainLooper, aBleConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(final int aWhat, final Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW5672Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5:
						if (aObj instanceof byte[]) {
							final byte[] availableServiceUuidsData = (byte[]) aObj;
							// 使用可能サービスをローカルに保存
							configuration.updateCwfsSBLE(availableServiceUuidsData);
							// 使用可能サービスを設定
							configuration.requestWriteCwfsSBLE(availableServiceUuidsData);
						} else {
							// 例外処理
							sendEmptyMessage(MSG_FAILED);
						}
						return;
					case 6:
						// ModuleIDの取得
						configuration.requestReadCwfsModuleId();
						return;
					case 43: {
						final byte[] moduleIdData = aObj instanceof byte[] ? (byte[]) aObj : null;
						if (moduleIdData != null) {
							final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdData);
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// WatchConditionの取得
						configuration.requestReadCwfsWatchCondition();
						return;
					}
					case 34: {
						final byte[] dstWatchStateData = aObj instanceof byte[] ? (byte[]) aObj : null;
						// DSTを設定しに行く
						configuration.requestWriteCwfsDstWatchStateValues(
								DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateData));
						return;
					}
					case 36:
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(
								getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}
						// CTSの設定
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4){
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
						return;
					case 108:
						// ローカルタイム情報を取得
						configuration.requestReadCwfsDstWatchState();
						return;
					case 46: {
						if (!(aObj instanceof byte[])) {
							// 例外処理
							sendEmptyMessage(MSG_FAILED);
						} else if (mIsNeedResetGoogleAnalyticsData) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
						} else if (mKindsOfConnection == 0 ||
						           mKindsOfConnection == 1) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
						} else if (mKindsOfConnection == 3) {
							configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
						} else {
							sendEmptyMessage(102);
						}
						return;
					}
					case 102:
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
						}

						// AirDataの設定
						configuration.requestWriteAirData(mKindsOfConnection);
						return;
					// As in the other models, kinds 3 and 4 set SUCCESS_AND_DISCONNECT, other
					// kinds sleep 1 s, and updateWatchDataOnConnected records history only for
					// kinds 3.
					case 200:
						// 接続完了
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}

						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
				}
			}
		}
	}

	/**
	 * Second half for QW3509 models. It adds a DEX data exchange before the current time, with a
	 * five-second fallback, and stores received analytics data in the database.
	 */
	private static final class QW3509Handler extends UseAllFeaturesModelHandlerBase {

		private byte[] mWatchConditionValue = null;
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

		public QW3509Handler(final Looper aMainLooper, final BleConfiguration aBleConfiguration) {
			super(aMainLooper, aBleConfiguration);
		}

		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}

		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(final int aWhat, final Object aObj) {
				Log.d(Log.Tag.BLUETOOTH, "QW3509Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
				final BleConfiguration configuration = getConfiguration();
				switch (aWhat) {
					case 5:
						if (aObj instanceof byte[]) {
							final byte[] availableServiceUuidsData = (byte[]) aObj;
							// 使用可能サービスをローカルに保存
							configuration.updateCwfsSBLE(availableServiceUuidsData);
							// 使用可能サービスを設定
							configuration.requestWriteCwfsSBLE(availableServiceUuidsData);
						} else {
							// 例外処理
							sendEmptyMessage(MSG_FAILED);
						}
						return;
					case 6:
						// ModuleIDの取得
						configuration.requestReadCwfsModuleId();
						return;
					case 43: {
						final byte[] moduleIdData = aObj instanceof byte[] ? (byte[]) aObj : null;
						if (moduleIdData != null) {
							final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdData);
							final WatchInfo watchInfo = configuration.getWatchInfo();
							final GattClientService gattClientService = getGattClientService();
							if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
								watchInfo.setModuleId(moduleId);
								watchInfo.setSerial(null);
								gattClientService.updateWatchInfo(watchInfo);
							}
							configuration.requestGetSerialAsync();
						}
						// WatchConditionの取得
						configuration.requestReadCwfsWatchCondition();
						return;
					}
					case 34: {
						final byte[] dstWatchStateData = aObj instanceof byte[] ? (byte[]) aObj : null;
						// DSTを設定しに行く
						if (getDeviceType().isUseWT5City()) {
							configuration.requestWriteCwfsDstWatchStateValues(
									DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(getGattClientService(),getConnectWatchClient(), dstWatchStateData));
						} else {
							configuration.requestWriteCwfsDstWatchStateValues(
									DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateData));
						}
						return;
					}
					case 108:
						// ローカルタイム情報を取得
						configuration.requestReadCwfsDstWatchState();
						return;
					// Analytics data received here is also inserted into the database as
					// GOOGLE_ANALYTICS for this device address, and a positive insert result
					// triggers notifyAnalyticsDEXDataReceived. Air data is then written only for
					// an enabled condition.
					case 102:
						if (aObj instanceof WatchGoogleAnalyticsInfo) {
							mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;

							// DBに追加
							CasioLib library = CasioLib.getInstance();
							long result = library.getDBHelper().insertReceivedWatchDataInfo(
									configuration.getWatchInfo().getDevice().getAddress(),
									WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
									mWatchGoogleAnalyticsInfo.getData());
							if (result > 0L) {
								configuration.notifyAnalyticsDEXDataReceived();
							}
						}
						// AirDataの設定
						if (isEnableWatchCondition()) {
							configuration.requestWriteAirData(mKindsOfConnection);
						} else {
							sendEmptyMessage(108);
						}
						return;
					// In this handler kinds 4 is routed together with 0 and 1 to ABORT with true,
					// unlike QW5672.
					case 46:
						if (aObj instanceof byte[]) {
							final byte[] value = (byte[]) aObj;

							setWatchConditionResult(value);
							if (!isEnableWatchCondition()) {
								sendEmptyMessage(102);
							} else if (mIsNeedResetGoogleAnalyticsData) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
							} else if (mKindsOfConnection == 0 ||
							           mKindsOfConnection == 1 ||
							           mKindsOfConnection == 4) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
							} else if (mKindsOfConnection == 3) {
								configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
							} else {
								sendEmptyMessage(102);
							}

						} else {
							// 例外処理
							sendEmptyMessage(MSG_FAILED);
						}
						return;
					// Removes any pending 212 before acting, so the timeout armed on 210 cannot
					// fire after the data has been handled. A missing payload counts as empty.
					// Non-empty data is written; empty data moves on to 212 at once.
					case 211: {
						removeMessages(212);
						final byte[] dexValue = aObj instanceof byte[] ? (byte[]) aObj : new byte[0];
						if (dexValue.length > 0) {
							configuration.requestWriteDEXData(dexValue);
						} else {
							sendEmptyMessage(212);
						}
						return;
					}
					// Arms the fallback: if no DEX data is handled within 5 s, 212 runs and the
					// current time is written without DEX data.
					case 210:
						// 5秒以内に応答がなければCTSの設定へ進む
						sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
						return;
					case 212:
						// CTSの設定
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							configuration.requestWriteCctsCtNoWaitResponse();
						} else {
							configuration.requestWriteCctsCt();
						}
						return;
					case 200:
						// 接続完了
						if (mKindsOfConnection == 3 ||
						    mKindsOfConnection == 4) {
							setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
						} else {
							SystemClock.sleep(1000);
						}
						updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

						finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
					// After the optional AWS send, DEX data is requested and the current-time
					// write is postponed to 212.
					case 36:
						if (mWatchGoogleAnalyticsInfo != null
								&& getDeviceType().isSendAWSFromUsageArea(
								getGattClientService().getApplicationContext())
								&& mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
							getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
						}
						configuration.requestDEXData();
						return;
				}
			}
		}

		private void setWatchConditionResult(final byte[] aWatchConditionValue) {
			mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
		}

		/**
		 * Enabled when battery is at least 18 or temperature at least 0. While no condition is
		 * stored the result is false.
		 */
		private boolean isEnableWatchCondition() {

			if (mWatchConditionValue == null) {
				return false;
			}

			int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
			int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
			return (18 <= batteryLevel || 0 <= temperature);
		}
	}

    /**
     * Second half for QW5713 models. Kinds 8 takes a short path: it stores SBLE without writing it
     * and writes the current time without a wait. The DEX exchange can be skipped by device type.
     */
    private static final class QW5713Handler
        extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
        public QW5713Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private void setWatchConditionResult(byte[] aResult) {
            mWatchConditionValue = Arrays.copyOf(aResult, aResult.length);
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW5713Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();

                switch (aWhat) {
                    // For kinds 8 the SBLE value is stored locally but not written, and 102 is
                    // posted instead.
                    case 5:
                        if (aObj instanceof byte[]) {
                            final byte[] result = (byte[])aObj;
                            ble.updateCwfsSBLE(result);
                            if (mKindsOfConnection == 8) {
                                sendEmptyMessage(102);
                                break;
                            }
                            ble.requestWriteCwfsSBLE(result);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;

                    case 34:
                        byte[] getCtsData = null;
                        if (aObj instanceof byte[]) {
                            getCtsData = (byte[])aObj;
                        }
                        ble.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City() ?
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                        getGattClientService(), getConnectWatchClient(), getCtsData)
                                : DstWatchStateValuesCreator.getDstWatchStateValues(
                                        getGattClientService(), getConnectWatchClient(), getCtsData));

                        break;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                    mWatchGoogleAnalyticsInfo,
                                    ble.getWatchInfo().getDevice());
                        }
                        if (mKindsOfConnection == 3) {
                            ble.requestStartCorrectAltimeter();
                        } else {
                            sendEmptyMessage(52);
                        }
                        break;

                    case 43:
                        byte[] byteModuleId = null;
                        if (aObj instanceof byte[]) {
                            byteModuleId = (byte[])aObj;
                        }

                        if (byteModuleId != null) {
                            String strModuleId = CasioLibUtil.toHexStringNoSpace(byteModuleId);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(strModuleId) && !strModuleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(strModuleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();
                        }
                        ble.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (aObj instanceof byte[]) {
                            byte[] result = (byte[])aObj;
                            setWatchConditionResult(result);

                            if (mIsNeedResetGoogleAnalyticsData) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.END,
                                        true);
                            } else if (mKindsOfConnection == 0
                                    || mKindsOfConnection == 1) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        true);
                            } else if (mKindsOfConnection == 3) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 50:
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(106);
                        } else {
                            ble.requestTransAltitudeData();
                        }
                        break;

                    // Kinds 8 goes straight to the time write on 59. Device types with
                    // skipDEXSequence() jump to 212, and all others request DEX data.
                    case 52:
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(59);
                            break;
                        }
                        if (getDeviceType().skipDEXSequence()) {
                            sendEmptyMessage(212);
                        } else {
                            ble.requestDEXData();
                        }
                        break;

                    // Kinds 3, 4 and 8 write the time without a response wait, and kinds 8 also
                    // posts 200 immediately; all other kinds wait for the response.
                    case 59:
                        if (mKindsOfConnection != 3
                            && mKindsOfConnection != 4
                            && mKindsOfConnection != 8) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(200);
                        }

                        break;

                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
                        }
                        if (mKindsOfConnection == 4) {
                            sendEmptyMessage(50);
                        } else {
                            ble.requestReadCwfsMissionLog();
                        }
                        break;

                    // Kinds 8 skips the air-data write and reads the DST state next.
                    case 106:
                        if (mKindsOfConnection == 8) {
                            sendEmptyMessage(108);
                        } else {
                            ble.requestWriteAirData(mKindsOfConnection);
                        }
                        break;

                    case 108:
                        ble.requestReadCwfsDstWatchState();
                        break;

                    // Kinds 8 skips both the disconnect cause and the one-second sleep.
                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else if (mKindsOfConnection != 8) {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;

                    // Same five-second fallback as QW3509, but here 212 chooses between
                    // SModeCustomize3 and the time write.
                    case 210:
                        // Go on without DEX data if none arrives within 5 seconds
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 211:
                        removeMessages(212);
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[])aObj;
                        } else {
                            data = new byte[0];
                        }

                        if (data.length > 0) {
                            ble.requestWriteDEXData(data);
                        } else {
                            sendEmptyMessage(212);
                        }
                        break;

                    // Kinds 0, 1 and 5 read SModeCustomize3; all others go to the time write on
                    // 59.
                    case 212:
                        if (mKindsOfConnection != 0
                            && mKindsOfConnection != 1
                            && mKindsOfConnection != 5) {
                            sendEmptyMessage(59);
                        } else {
                            ble.requestReadCwfsSModeCustomize3();
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Second half for QW3552 models: exercise or split data after the current-time step, analytics
     * stored in the database, and DEX handling on 210 to 213.
     */
    private static final class QW3552Handler
            extends UseAllFeaturesModelHandlerBase {

        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3552Handler(Looper aLooper, BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        private void setWatchConditionResult(byte[] aResult) {
            mWatchConditionValue = Arrays.copyOf(aResult, aResult.length);
        }

        private class SecondHalfConnectHandlerTask implements IHandlerTask {

            @Override
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3552Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration ble = getConfiguration();

                switch (aWhat) {
                    case 5:
                        if (aObj instanceof byte[]) {
                            final byte[] result = (byte[])aObj;
                            ble.updateCwfsSBLE(result);
                            ble.requestWriteCwfsSBLE(result);
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    case 6:
                        ble.requestReadCwfsModuleId();
                        break;

                    case 34:
                        byte[] getCtsData = null;
                        if (aObj instanceof byte[]) {
                            getCtsData = (byte[])aObj;
                        }
                        ble.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City() ?
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                getGattClientService(), getConnectWatchClient(), getCtsData)
                            : DstWatchStateValuesCreator.getDstWatchStateValues(
                                getGattClientService(), getConnectWatchClient(), getCtsData));
                        break;

                    case 36:
                        if (mWatchGoogleAnalyticsInfo != null
                                && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                            getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                    mWatchGoogleAnalyticsInfo,
                                    ble.getWatchInfo().getDevice());
                        }
                        // Kinds 0, 1, 3 and 4 transfer exercise data; any other kinds posts 103
                        // for a split-data transfer instead.
                        if (mKindsOfConnection != 0
                                && mKindsOfConnection != 1
                                && mKindsOfConnection != 3
                                && mKindsOfConnection != 4) {
                            sendEmptyMessage(103);
                        } else {
                            ble.requestTransExerciseData(ConvoyDataReceiveServer.DataType.EXERCISE_QW3552);
                        }
                        break;

                    case 43:
                        byte[] byteModuleId = null;
                        if (aObj instanceof byte[]) {
                            byteModuleId = (byte[])aObj;
                        }

                        if (byteModuleId != null) {
                            String strModuleId = CasioLibUtil.toHexStringNoSpace(byteModuleId);
                            WatchInfo watchInfo = ble.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (!TextUtils.isEmpty(strModuleId) && !strModuleId.equals(watchInfo.getModuleId())) {
                                watchInfo.setModuleId(strModuleId);
                                watchInfo.setSerial(null);
                                gattClientService.updateWatchInfo(watchInfo);
                            }
                            ble.requestGetSerialAsync();
                        }
                        ble.requestReadCwfsWatchCondition();
                        break;

                    case 46:
                        if (aObj instanceof byte[]) {
                            byte[] result = (byte[])aObj;
                            setWatchConditionResult(result);

                            if (mIsNeedResetGoogleAnalyticsData) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.END,
                                        true);
                            } else if (mKindsOfConnection == 0
                                    || mKindsOfConnection == 1
                                    || mKindsOfConnection == 4) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        true);
                            } else if (mKindsOfConnection == 3) {
                                ble.requestTransGoogleAnalyticsData(
                                        ConvoyDataReceiveServer.TimeOutType.ABORT,
                                        false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        } else {
                            sendEmptyMessage(MSG_FAILED);
                        }
                        break;

                    // Same database insert and DEX notification as QW3509, but air data is written
                    // without any watch-condition check.
                    case 102:
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo)aObj;
                            if (CasioLib.getInstance().getDBHelper().insertReceivedWatchDataInfo(
                                    ble.getWatchInfo().getDevice().getAddress(),
                                    WatchDataManager.WatchDataType.GOOGLE_ANALYTICS,
                                    mWatchGoogleAnalyticsInfo.getData()) > 0L) {
                                ble.notifyAnalyticsDEXDataReceived();
                            }
                        }
                        ble.requestWriteAirData(mKindsOfConnection);
                        break;

                    case 103:
                        ble.requestTransSplitData(ConvoyDataReceiveServer.DataType.SPLIT);
                        break;

                    case 108:
                        ble.requestReadCwfsDstWatchState();
                        break;

                    case 200:
                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            SystemClock.sleep(1000);
                        }
                        BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        ble.notifyOnFinishIfNeeded();
                        break;

                    case 210:
                        // Go on without DEX data if none arrives within 5 seconds
                        sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5));
                        break;

                    case 211:
                        removeMessages(212);
                        byte[] data = null;
                        if (aObj instanceof byte[]) {
                            data = (byte[])aObj;
                        } else {
                            data = new byte[0];
                        }

                        if (data.length > 0) {
                            ble.requestWriteDEXData(data);
                        } else {
                            sendEmptyMessage(212);
                        }
                        break;

                    // The DEX fallback here writes the current time, with or without a response
                    // wait depending on the kinds.
                    case 212:
                        if (mKindsOfConnection != 3
                                && mKindsOfConnection != 4) {
                            ble.requestWriteCctsCt();
                            break;
                        }
                        ble.requestWriteCctsCtNoWaitResponse();
                        break;

                    // Requests DEX data; in this handler the exchange starts only from this code.
                    case 213:
                        ble.requestDEXData();
                        break;

                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handler for 5756
     */
    private static final class QW5756Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5756Handler(final Looper aLooper,
                             final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Second half for QW5756 models: the standard sequence without watch-condition gating. The
         * condition only needs to arrive as bytes.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5756Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }
                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 36:
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        bleConfig.requestGetSerialAsync();
                    }
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                    } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    bleConfig.requestWriteAirData(mKindsOfConnection);
                    break;
                case 108:
                    bleConfig.requestReadCwfsDstWatchState();
                    break;
                case 200:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        SystemClock.sleep(1000L);
                    } else {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
                }
            }
        }
    }


    /**
     * Handler for 5736
     */
    private static final class QW5736Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mWatchConditionValue = null;
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;


        public QW5736Handler(final Looper aLooper,
                             final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Second half for QW5736 models. The analytics step leads to DEX data, whose fallback on
         * 212 transfers lifelog exercise data. Air data on 103 is gated by the watch condition.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW5736Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }
                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            getDeviceType().isUseWT5City()
                                    ? DstWatchStateValuesCreator.getDstWatchStateValuesOnWT5City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse)
                                    : DstWatchStateValuesCreator.getDstWatchStateValues(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 36:
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        bleConfig.requestGetSerialAsync();
                    }
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    setWatchConditionResult((byte[]) aParam);
                    if (isEnableWatchCondition()) {
                        if (mIsNeedResetGoogleAnalyticsData) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                        } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else if (mKindsOfConnection == 3) {
                            bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                        } else {
                            sendEmptyMessage(102);
                        }
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                // Unlike QW3509 there is no database insert: the info is only kept for message 36,
                // and DEX data is requested next.
                case 102:
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    bleConfig.requestDEXData();
                    break;
                case 103:
                    if (isEnableWatchCondition()) {
                        bleConfig.requestWriteAirData(mKindsOfConnection);
                    } else {
                        sendEmptyMessage(108);
                    }
                    break;
                case 108:
                    bleConfig.requestReadCwfsDstWatchState();
                    break;
                // No sleep at all on this finish, for any kinds.
                case 200:
                    if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                case 210:
                    sendEmptyMessageDelayed(212, TimeUnit.SECONDS.toMillis(5L));
                    break;
                case 211: {
                    removeMessages(212);

                    byte[] tatas;
                    if (aParam instanceof byte[]) {
                        tatas = (byte[]) aParam;
                    } else {
                        tatas = new byte[0];
                    }

                    if (tatas.length > 0) {
                        bleConfig.requestWriteDEXData(tatas);
                    } else {
                        sendEmptyMessage(212);
                    }
                    break;
                }
                // Whether reached by the timeout or by empty DEX data, the lifelog exercise
                // transfer is requested.
                case 212:
                    bleConfig.requestTransExerciseData(ConvoyDataReceiveServer.DataType.LIFELOG_QW5736);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Memorize data
         */
        private void setWatchConditionResult(final byte[] aWatchConditionValue) {
            mWatchConditionValue = Arrays.copyOf(aWatchConditionValue, aWatchConditionValue.length);
        }

        /**
         * Check WatchCondition
         * @return true:enable, false:disable or error
         */
        private boolean isEnableWatchCondition() {
            // Logs and returns false while no condition is stored. Otherwise the rule matches the
            // other models: battery at least 18 or temperature at least 0.
            if (mWatchConditionValue == null) {
                Log.w(Log.Tag.BLUETOOTH,
                        "QW5736Handler#isEnableWatchCondition() mWatchConditionValue == null");
                return false;
            }

            final int batteryLevel = RemoteCasioWatchFeaturesService
                    .getWatchConditionBatteryLevel(mWatchConditionValue);
            final int temperatureLevel = RemoteCasioWatchFeaturesService
                    .getWatchConditionTemperature(mWatchConditionValue);
            Log.d(Log.Tag.BLUETOOTH,
                    "QW5736Handler#isEnableWatchCondition() batteryLevel=" + CasioLibUtil.toHexString((byte) batteryLevel)
                    + ", temperature=" + CasioLibUtil.toHexString((byte) temperatureLevel));

            if (18 <= batteryLevel
                    || 0 <= temperatureLevel) {
                return true;
            }

            return false;
        }
    }


    /**
     * Handler for 3575
     */
    private static final class QW3575Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

        public QW3575Handler(final Looper aLooper, final BleConfiguration aBleConfiguration) {
            super(aLooper, aBleConfiguration);
        }


        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }


        /**
         * Second half for QW3575 models. DST values use the WT2 city format, with a reader variant
         * when multiple support is on; the rest is the standard sequence.
         */
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(final int aWhat, final Object aParam) {
                Log.d(Log.Tag.BLUETOOTH,
                        "QW3575Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);

                final BleConfiguration bleConfig = getConfiguration();

                switch (aWhat) {
                case 5: {
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    final byte[] newRemoteValue = (byte[]) aParam;
                    bleConfig.updateCwfsSBLE(newRemoteValue);
                    bleConfig.requestWriteCwfsSBLE(newRemoteValue);
                    break;
                }
                case 6:
                    bleConfig.requestReadCwfsModuleId();
                    break;
                case 34: {
                    byte[] wcResponse = null;
                    if (aParam instanceof byte[]) {
                        wcResponse = (byte[]) aParam;
                    }

                    bleConfig.requestWriteCwfsDstWatchStateValues(
                            DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2City(
                                    getGattClientService(),
                                    getConnectWatchClient(),
                                    wcResponse));
                    break;
                }
                case 35:
                    if (aParam instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) {
                        bleConfig.requestWriteCwfsDstWatchStateValues(
                                DstWatchStateValuesCreator.getDstWatchStateValuesOnWT2CityMultiple(
                                        getGattClientService(),
                                        getConnectWatchClient(),
                                        (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnWT2City) aParam));
                    } else {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                    }
                    break;
                case 36:
                    if (mWatchGoogleAnalyticsInfo != null
                            && getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                            && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                        getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                                .send(mWatchGoogleAnalyticsInfo, bleConfig.getWatchInfo().getDevice());
                    }

                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        bleConfig.requestWriteCctsCt();
                    } else {
                        bleConfig.requestWriteCctsCtNoWaitResponse();
                    }
                    break;
                case 43: {
                    byte[] moduleIdValue;
                    if (aParam instanceof byte[]) {
                        moduleIdValue = (byte[]) aParam;
                    } else {
                        moduleIdValue = null;
                    }

                    if (moduleIdValue != null) {
                        // Store the module id when it changed and clear the serial
                        final String moduleId = CasioLibUtil.toHexStringNoSpace(moduleIdValue);
                        final WatchInfo watchInfo = bleConfig.getWatchInfo();
                        final GattClientService gattClientService = getGattClientService();
                        if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
                            watchInfo.setModuleId(moduleId);
                            watchInfo.setSerial(null);
                            gattClientService.updateWatchInfo(watchInfo);
                        }
                        bleConfig.requestGetSerialAsync();
                    }
                    bleConfig.requestReadCwfsWatchCondition();
                    break;
                }
                case 46:
                    if (!(aParam instanceof byte[])) {
                        //Unexpected data type
                        sendEmptyMessage(MSG_FAILED);
                        break;
                    }

                    if (mIsNeedResetGoogleAnalyticsData) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                    } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                    } else if (mKindsOfConnection == 3) {
                        bleConfig.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    if (aParam instanceof WatchGoogleAnalyticsInfo) {
                        mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aParam;
                    }

                    bleConfig.requestWriteAirData(mKindsOfConnection);
                    break;
                // Multiple support picks the WT2 city reader, whose result case 35 handles.
                case 108:
                    if (getConnectWatchClient().isEnableMultiple()) {
                        bleConfig.requestReadCwfsDstWatchStateReaderOnWT2City();
                    } else {
                        bleConfig.requestReadCwfsDstWatchState();
                    }
                    break;
                case 200:
                    if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                        SystemClock.sleep(1000L);
                    } else {
                        setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                    }

                    BleConfigurationHandlers.updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);

                    finishAllSettings();
                    bleConfig.notifyOnFinishIfNeeded();
                    break;
                default:
                    break;
                }
            }
        }
    }

    //======================================================================
    private static final class QW3590Handler extends UseAllFeaturesModelHandlerBase {
        private byte[] mReturnTideDataAppSettingValue = null;

        public QW3590Handler(final Looper aLooper, final BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        //==================================================================
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            //--------------------------------------------------------------
            private boolean mReadWatchConditionAtFirst = true;

            //--------------------------------------------------------------
            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                // Second half like QW3475, minus the leap-second step and the DST reader: message
                // 108 reads the DST state directly for kinds other than 13 and 14.
                switch (aWhat) {
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsSBLE(array);
                        configuration.requestWriteCwfsSBLE(array);
                        break;
                    }
                    case 6: {
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
                            configuration.requestReadCwfsAdvertiseParameterManager();
                        } else {
                            configuration.requestReadCwfsModuleId();
                        }
                        break;
                    }
                    case 34: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), array));
                        break;
                    }
                    case 36: {
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                        } else {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    }
                    case 43: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        if (array != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(array);
                            WatchInfo sp = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();
                            if (TextUtils.isEmpty(moduleId) == false) {
                                if (moduleId.equals(sp.getModuleId()) == false) {
                                    sp.setModuleId(moduleId);
                                    sp.setSerial(null);

                                    gattClientService.updateWatchInfo(sp);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }

                        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                            sendEmptyMessage(46);
                        } else {
                            mReadWatchConditionAtFirst = true;
                            configuration.requestReadCwfsWatchCondition();
                        }
                        break;
                    }
                    // The first read continues with air data. The second read closes the notified
                    // phase, and kinds 128 also posts 209.
                    case 46: {
                        byte[] array = (byte[]) aObj;
                        int batteryLevel = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(array);
                        Log.d(Log.Tag.BLUETOOTH, "QW3590Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=MSG_FINISH_READ_CWFS_WC batteryLevel=" + batteryLevel);
                        WatchInfo sp = configuration.getWatchInfo();
                        sp.setBatteryLogLatest((byte) batteryLevel);
                        getGattClientService().updateWatchInfo(sp);

                        if (mReadWatchConditionAtFirst) {
                            configuration.requestWriteAirData(mKindsOfConnection);
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();

                            if (mKindsOfConnection == 128) {
                                sendEmptyMessage(209);
                            }
                        }
                        break;
                    }
                    case 53: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsConnectionParameterManager(array);
                        configuration.requestWriteCwfsConnectionParameterManager(array);
                        break;
                    }
                    case 54: {
                        configuration.requestReadCwfsModuleId();
                        break;
                    }
                    case 55: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsAdvertiseParameterManager(array);
                        configuration.requestWriteCwfsAdvertiseParameterManager(array);
                        break;
                    }
                    case 56: {
                        configuration.requestReadCwfsConnectionParameterManager();
                        break;
                    }
                    case 108: {
                        if (mKindsOfConnection == 14 || mKindsOfConnection == 13) {
                            configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    case 200: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnRewriteStepCountData();
                        } else {
                            sendEmptyMessage(204);
                        }
                        break;
                    }
                    case 203: {
                        sendEmptyMessage(200);
                        break;
                    }
                    case 204: {
                        if (mUpdateReturnWatchSetting) {
                            configuration.requestReturnTideDataAppSetting(mReturnTideDataAppSettingValue);
                        } else {
                            sendEmptyMessage(205);
                        }
                        break;
                    }
                    // Same ending as QW3475. Disconnect-after-time finishes all settings;
                    // otherwise kinds 9, 10, 12 and 128 read the condition again and other kinds
                    // close the notified phase.
                    case 205: {
                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                            finishAllSettings();
                            configuration.notifyOnFinishIfNeeded();
                            return;
                        }

                        mReadWatchConditionAtFirst = false;
                        if (mKindsOfConnection == 9 || mKindsOfConnection == 10 || mKindsOfConnection == 12
                                || mKindsOfConnection == 128) {
                            configuration.requestReadCwfsWatchCondition();
                        } else {
                            finishWriteNotifiedSetting();
                            configuration.notifyOnFinishIfNeeded();
                        }
                        break;
                    }
                    case 209: {
                        if (getDeviceType().isNeedPendingNotification()) {
                            getConnectWatchClient().setPendingNotification(ConnectWatchClient.PendingNotificationType.DISABLE_DURING_LLE);
                        }

                        if (mIsNeedDisconnectOnWriteCurrentTime) {
                            configuration.setWfsBlefKindsOfConnection(-3);
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        } else {
                            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
                                setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                            }
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishWriteSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //======================================================================
    private static final class QW3599Handler extends UseAllFeaturesModelHandlerBase {
        private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo;

        public QW3599Handler(final Looper aLooper, final BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);
            mWatchGoogleAnalyticsInfo = null;
        }

        @Override
        protected IHandlerTask getSecondHalfConnectHandlerTask() {
            return new SecondHalfConnectHandlerTask();
        }

        //==================================================================
        private class SecondHalfConnectHandlerTask implements IHandlerTask {
            //-----------------------------------------------------------------------
            @Override
            public void onHandleMessage(final int aWhat, final Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "QW3599Handler.SecondHalfConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                // Second half for QW3599 models. DST values are built by the QW3599 creators.
                // After air data, kinds 3 and 4 transfer dive V2 data while the others read the
                // DST state through 302.
                switch (aWhat) {
                    case 5: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        byte[] array = (byte[]) aObj;
                        configuration.updateCwfsSBLE(array);
                        configuration.requestWriteCwfsSBLE(array);
                        break;
                    }
                    case 6: {
                        configuration.requestReadCwfsModuleId();
                        break;
                    }
                    case 34: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599(getGattClientService(), getConnectWatchClient(), array));
                        break;
                    }
                    case 35: {
                        if (!(aObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599)) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        final DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599 dstReader = (DstWatchStateValuesCreator.DstWatchStateValuesReaderOnQW3599) aObj;
                        configuration.requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.getDstWatchStateValuesOnQW3599Multiple(getGattClientService(), getConnectWatchClient(), dstReader));
                        break;
                    }
                    case 36: {
                        if (mWatchGoogleAnalyticsInfo != null) {
                            if (getDeviceType().isSendAWSFromUsageArea(getGattClientService().getApplicationContext())
                                    && mWatchGoogleAnalyticsInfo.isEnableDataSize()) {
                                getGattClientService().getAWSWatchGoogleAnalyticsDataSender().send(
                                        mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
                            }
                        }
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            configuration.requestWriteCctsCt();
                        } else {
                            configuration.requestWriteCctsCtNoWaitResponse();
                        }
                        break;
                    }
                    case 43: {
                        byte[] array = (aObj instanceof byte[]) ? (byte[]) aObj : null;
                        if (array != null) {
                            String moduleId = CasioLibUtil.toHexStringNoSpace(array);
                            WatchInfo sp = configuration.getWatchInfo();
                            GattClientService gattClientService = getGattClientService();

                            if (TextUtils.isEmpty(moduleId) == false) {
                                if (moduleId.equals(sp.getModuleId()) == false) {
                                    sp.setModuleId(moduleId);
                                    sp.setSerial(null);

                                    gattClientService.updateWatchInfo(sp);
                                }
                            }
                            configuration.requestGetSerialAsync();
                        }
                        configuration.requestReadCwfsWatchCondition();
                        break;
                    }
                    case 46: {
                        if (!(aObj instanceof byte[])) {
                            sendEmptyMessage(MSG_FAILED);
                            return;
                        }

                        if (mIsNeedResetGoogleAnalyticsData) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.END, true);
                            return;
                        }

                        if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                        } else {
                            if (mKindsOfConnection == 3) {
                                configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                            } else {
                                sendEmptyMessage(102);
                            }
                        }
                        break;
                    }
                    case 102: {
                        if (aObj instanceof WatchGoogleAnalyticsInfo) {
                            mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) aObj;
                        }
                        configuration.requestWriteAirData(mKindsOfConnection);
                        break;
                    }
                    // Kinds 3 and 4 transfer dive V2 data; other kinds post 302 for the DST read.
                    case 108: {
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            sendEmptyMessage(302);
                        } else {
                            configuration.requestTransDiveV2Data();
                        }
                        break;
                    }
                    case 200: {
                        if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
                            SystemClock.sleep(1000);
                        } else {
                            setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
                        }
                        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
                        finishAllSettings();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                    }
                    // Multiple support requests the QW3599 DST reader, whose result case 35
                    // handles; otherwise the plain DST state is read.
                    case 302: {
                        if (getConnectWatchClient().isEnableMultiple()) {
                            configuration.requestReadCwfsDstWatchStateReaderOnQW3599();
                        } else {
                            configuration.requestReadCwfsDstWatchState();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //**********************************************************************************************
    //class
    //**********************************************************************************************
    /*
     * Timeout task that sends a terminate request for the ModID test while still connected.
     */
    public static class ModidTest5501TerminateTimeoutTask implements Runnable {
        //------------------------------------------------------------------------------------------
        //const
        //------------------------------------------------------------------------------------------
        public static final long TIMEOUT = 2000;

        //------------------------------------------------------------------------------------------
        //variable
        //------------------------------------------------------------------------------------------
        private final ConnectWatchClient mConnectWatchClient;

        //------------------------------------------------------------------------------------------
        //constructor
        //------------------------------------------------------------------------------------------
        public ModidTest5501TerminateTimeoutTask(final ConnectWatchClient aConnectWatchClient) {
            // Only the client is kept. The server and the connection state are checked when run
            // executes, so the task can be scheduled before it is known whether the link will
            // still be up.
            mConnectWatchClient = aConnectWatchClient;
        }

        //------------------------------------------------------------------------------------------
        //Overrides Runnable
        //------------------------------------------------------------------------------------------
        @Override
        public void run() {
            Log.d(Log.Tag.BLUETOOTH, "ModidTest5501TerminateTimeoutTask run()");

            RemoteCasioAllFeaturesServer server = mConnectWatchClient.getCasioAllFeaturesServer();
            // Does nothing when there is no all-features server or the client is not CONNECTED;
            // otherwise it sends one write request with command byte 0xFF and a single zero byte.
            if (server == null || mConnectWatchClient.getConnectionState() != ConnectWatchClient.ConnectionState.CONNECTED) {
                return;
            }

            server.writeRequest((byte) 0xFF, new byte[]{(byte) 0x00});
        }
    }

    /* UseAllFeaturesModel common */
    private static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {
        /**
         * Every all-features model reports only the CASIO watch features service.
         */
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE  // Casio Watch Features Service
        };

        /* VARIABLES */
        private volatile IHandlerTask mHandlerTask;
        /**
         * -1 until CwfsBLEF is read on 0x12; every second-half branch keys on this value.
         */
        protected int mKindsOfConnection = -1;
        /**
         * Set only on the new-connection path, on 0x3E or in the non-SMP branch of 0x12.
         * Second-half tasks then pick the END analytics transfer.
         */
        protected boolean mIsNeedResetGoogleAnalyticsData = false;
        /**
         * Set when the multi-connection check returns ONLY_TIME_ADJUST. Models that check it pass
         * it to the current-time-manager update and finish early with kinds -3 and
         * SUCCESS_AND_DISCONNECT.
         */
        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;
        /**
         * Written by the air-data watch-setting callback; volatile makes that write visible to the
         * thread running this handler without other locking.
         */
        protected volatile boolean mUpdateReturnWatchSetting = false;

        // Waits for the connection if needed, otherwise enables the CWFS AF notification.
        private Runnable mCheckWaitForConnectionTask = new Runnable() {
            // The isClosed check matters because this task is also posted with a 3-second delay on
            // 0x1B. When the client must wait for the connection it reads TPS TPL; otherwise it
            // enables the CwfsAf CCC.
            @Override
            public void run() {
                if (isClosed()) {
                    return;
                }
                if (getConnectWatchClient().isNeedWaitForConnection()) {
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };

        /* CONSTRUCTORS */
        public UseAllFeaturesModelHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
            // The first-half task is set here, in the constructor, before this handler processes
            // any message, so onHandleMessage never sees a null task.
            super(aLooper, aConfiguration);

            if (isRegisteredWatchInfo()) {
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
        }

        /**
         * Declared final, so subclasses customise only through getSecondHalfConnectHandlerTask and
         * the overridable hooks. Every all-features model shares the first half.
         */
        @Override
        protected final void onHandleMessage(int aWhat, Object aObj) {
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

        /**
         * Runs the air-data watch-setting sequence with the kinds value and continues once its
         * callback fires; QW5519Handler overrides this to skip it.
         */
        protected void onReadKindsOfConnection() {
            BleConfiguration configuration = getConfiguration();
            configuration.requestWriteWatchSettingOnAirData(mKindsOfConnection, new BleConfigurationAirDataSequence.ISequenceCallback() {
                @Override
                public void onFinish(boolean aIsUpdateReturnSetting) {
                    mUpdateReturnWatchSetting = aIsUpdateReturnSetting;
                    nextReadKindsOfConnection();
                }
            });
        }

        /**
         * With return settings pending, CwfsBLEF is read again. The reconnect task's 0x12 case
         * then sees the flag and writes the name instead of calling onReadKindsOfConnection, so
         * there is only one extra read. Kinds 0x80 starts the second half at once, and other kinds
         * write the stored name.
         */
        protected final void nextReadKindsOfConnection() {
            BleConfiguration configuration = getConfiguration();
            if (mUpdateReturnWatchSetting) {
                configuration.requestReadCwfsBLEF();

            } else if (mKindsOfConnection == 0x80) { // AirData Sequence.
                startSecondHalfTask();

            } else {
                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
            }
        }

        /**
         * Kinds 0x02 ends at once with SUCCESS_FINDME without changing the task, and 0x0B waits
         * for 0xD1. Kinds 0x06, 0x07, 0x08 and 0x11 get their own tasks and first requests.
         * Everything else uses the model's main second half.
         */
        private void startSecondHalfTask() {
            if (mKindsOfConnection == 0x02/* FIND ME */) {
                removeMessages(MSG_FAILED);
                setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                finishAllSettings();
                getConfiguration().notifyOnFinishIfNeeded();

            } else if (mKindsOfConnection == 0x0B/* FIND ME, not part-time */) {
                mHandlerTask = new SecondHalfFindMeNotParttimeTask();

            } else if (mKindsOfConnection == 0x06/* STW reconnect */) {
                mHandlerTask = new SecondHalfReconnectSTWHandlerTask();
                getConfiguration().requestReadCwfsSSTWConnectionParameter();

            } else if (mKindsOfConnection == 0x07/* Location indicator reconnect */) {
                mHandlerTask = new SecondHalfReconnectLocationIndicatorHandlerTask();
                getConfiguration().requestReadCwfsLi();

            } else if (mKindsOfConnection == 0x08/* Mission log */) {
                mHandlerTask = getSecondHalfConnectMissionLogHandlerTask();
                getConfiguration().requestReadCwfsSBLE();

            } else if (mKindsOfConnection == 0x11/* Fish log reconnect */) {
                mHandlerTask = new SecondHalfReconnectFishLogHandlerTask();
                getConfiguration().requestTransFishData();

            } else {
                mHandlerTask = getSecondHalfConnectHandlerTask();
                // Kinds 0x00, 0x01, 0x05, 0x09 and 0x0A start with an SBLE read, and 0x80 writes
                // air data. Any other kinds posts 6, so the model's task starts after its SBLE
                // step. Example: kinds 0x03 posts 6.
                if (mKindsOfConnection == 0x00
                    || mKindsOfConnection == 0x01
                    || mKindsOfConnection == 0x05
                    || mKindsOfConnection == 0x09
                    || mKindsOfConnection == 0x0A)
                {
                    getConfiguration().requestReadCwfsSBLE();

                } else if (mKindsOfConnection == 0x80/* AirData Sequence */) {
                    getConfiguration().requestWriteAirData(mKindsOfConnection);

                } else {
                    sendEmptyMessage(6);
                }
            }
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * Overridable hook; by default kinds 0x08 runs the same task as ordinary connections,
         * started with an SBLE read.
         */
        protected IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return getSecondHalfConnectHandlerTask();
        }

        protected abstract IHandlerTask getSecondHalfConnectHandlerTask();

        /* Watch Info is registered */
        private class FirstHalfReconnectHandlerTask implements IHandlerTask {
            /**
             * Reconnect first half. The check task runs on 0x02 after the optional 2-second pause
             * and 0x1B reruns it after 3 s. 0x27 enables the MAF CCC, 0x28 reads CwfsAi, 0x19
             * checks it, 0x12 evaluates BLEF and 0x18 starts the second half.
             */
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfReconnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {

                case 0x1B:
                    postDelayed(mCheckWaitForConnectionTask, 3000L);
                    break;

                case 0x18:
                    startSecondHalfTask();
                    break;

                case 0x19: // CWFS AI CHECK
                    if (!(aObj instanceof Boolean)) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                    } else {
                        Boolean successCheck = (Boolean) aObj;
                        // A false check disables analytics for this connection, deletes the stored
                        // watch info and fails with MISMATCH_AI, so the watch is treated as new
                        // next time.
                        if (successCheck) {
                            configuration.requestReadCwfsBLEF();
                        } else {
                            getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(
                                    getConnectWatchClient().getDevice());
                            configuration.deleteWatchInfo();
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                            sendEmptyMessage(MSG_FAILED); // FAILED
                        }
                    }
                    break;

                case 0x12: // CWFS BLEF
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    }

                    // Check KindsOfConnection
                    byte[] readBytes = (byte[]) aObj;
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(readBytes);
                    configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                    // Check whether connecting may continue
                    final GattClientService.ConnectingContinueResult checkResult = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                    // FAILED stops the sequence. ONLY_TIME_ADJUST lets it continue but sets
                    // mIsNeedDisconnectOnWriteCurrentTime. Any other result continues normally.
                    if (checkResult == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    } else if (checkResult == GattClientService.ConnectingContinueResult.ONLY_TIME_ADJUST) {
                        mIsNeedDisconnectOnWriteCurrentTime = true;
                    }

                    // On the second BLEF read requested by nextReadKindsOfConnection the flag is
                    // already set, so the name is written directly instead of running the air-data
                    // watch-setting step again.
                    if (mUpdateReturnWatchSetting) {
                        configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
                    } else {
                        onReadKindsOfConnection();
                    }
                    break;

                case 0x27:
                    configuration.requestWriteCwfsMafCcc(true);
                    break;

                case 0x28:
                    configuration.requestReadCwfsAi();
                    break;

                case 0x02:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000L);
                    }
                    mCheckWaitForConnectionTask.run();
                    break;
                default:
                }
            }
        }

        /* Watch Info is new */
        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            private String mReadWatchName = null;

            /**
             * New-connection first half. It differs from the reconnect task in these steps: 0x28
             * reads the watch name, 0x17 keeps it, 0x12 admits only kinds 0x00, 0x01, 0x09 and
             * 0x0A, and SMP device types must be bonded before CwfsAi is written.
             */
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {

                case 0x1B:
                    postDelayed(mCheckWaitForConnectionTask, 3000L);
                    break;

                // Copies the read name into the watch info and saves it unless the type is
                // part-time-link-and-always-connect, then starts the second half.
                case 0x1A:
                    WatchInfo watchInfo = configuration.getWatchInfo();
                    if (mReadWatchName != null) {
                        watchInfo.setName(mReadWatchName);
                    }
                    if (!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                        getGattClientService().saveWatchInfo(watchInfo);
                    }
                    startSecondHalfTask();
                    break;

                // Posted when the device is already bonded. It sets the analytics reset flag and
                // writes CwfsAi, the same steps the non-SMP branch takes directly.
                case 0x3E:
                    mIsNeedResetGoogleAnalyticsData = true;
                    configuration.requestWriteCwfsAi();
                    break;

                case 0x17: // WatchInfo Name
                    if (!(aObj instanceof String)) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                    } else {
                        mReadWatchName = (String) aObj;
                        configuration.requestReadCwfsBLEF();
                    }
                    break;

                case 0x12: // CWFS BLEF
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    }

                    // Check KindsOfConnection
                    byte[] readBytes = (byte[]) aObj;
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(readBytes);
                    configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                    final GattClientService.ConnectingContinueResult checkResult = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                    if (checkResult == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    }

                    if (!(mKindsOfConnection == 0x00
                        || mKindsOfConnection == 0x01
                        || mKindsOfConnection == 0x09
                        || mKindsOfConnection == 0x0A))
                    {
                        Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    }

                    ConnectWatchClient client = getConnectWatchClient();
                    CasioLibUtil.DeviceType deviceType = client.getDeviceType();
                    // A null device type fails the sequence, because the pairing method cannot be
                    // chosen without it.
                    if (deviceType == null) {
                        Log.e(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() deviceType=null");
                        sendEmptyMessage(MSG_FAILED); // FAILED
                        break;
                    }

                    // SMP
                    if (deviceType.isSmpPairing()) {
                        // Already bonded: post 0x3E to continue. Not bonded: createBond is called
                        // and nothing else is sent from here; 0x3D fails the sequence.
                        boolean isBonded = client.isBonded();
                        Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() isBonded()=" + isBonded);
                        if (isBonded) {
                            sendEmptyMessage(0x3E);
                        } else {
                            client.createBond();
                        }
                    } else {
                        mIsNeedResetGoogleAnalyticsData = true;
                        configuration.requestWriteCwfsAi();
                    }
                    break;

                case 0x3D:
                    sendEmptyMessage(MSG_FAILED); // FAILED
                    break;

                case 0x27:
                    configuration.requestWriteCwfsMafCcc(true);
                    break;

                case 0x02:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000L);
                    }
                    mCheckWaitForConnectionTask.run();
                    break;

                case 0x28:
                    configuration.requestReadCwfsWn();
                    break;
                default:
                }
            }
        }

        private class SecondHalfFindMeNotParttimeTask implements IHandlerTask {
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfFindMeNotParttimeTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {
                // Removes pending failures before finishing, so a MSG_FAILED queued earlier cannot
                // arrive after success is reported.
                case 0xD1:
                    removeMessages(MSG_FAILED);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                default:
                }
            }
        }

        /* STW reconnect */
        private class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {
            /**
             * STW reconnect: the connection parameter read is stored and written back on 0x30,
             * 0x31 reads the STW control, and 0x2F finishes.
             */
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectSTWHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {

                case 0x30:
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                    } else {
                        byte[] readBytes = (byte[]) aObj;
                        configuration.updateCwfsSTWConnectionParameter(readBytes);
                        configuration.requestWriteCwfsSSTWConnectionParameter(readBytes);
                    }
                    break;

                case 0x31:
                    configuration.requestReadCwfsSTWControl();
                    break;

                case 0x2F:
                    removeMessages(MSG_FAILED);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;
                default:
                }
            }
        }

        /* Location indicator reconnect */
        private class SecondHalfReconnectLocationIndicatorHandlerTask
            implements IHandlerTask, LocationAndHeightServer.IReceiveLocationIndicatorCommandListener
        {
            /**
             * Obtained from the client when the task is created; the constructor then registers
             * this task as a listener straight away.
             */
            private final LocationAndHeightServer mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();

            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectLocationIndicatorHandlerTask#onHandleMessage() aWhat=" + aWhat);
                switch (aWhat) {

                // Only the payload type is checked: an Integer is otherwise ignored, and anything
                // else fails the sequence.
                case 0x29:
                    if (!(aObj instanceof Integer)) {
                        sendEmptyMessage(MSG_FAILED); // FAILED
                    }
                    break;

                // Unregisters the listener before finishing so it does not outlive the sequence.
                case 0x2A:
                    if (mLocationAndHeightServer != null) {
                        mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                    }
                    removeMessages(MSG_FAILED);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;

                default:
                }
            }

            @Override
            public void onReceiveLocationIndicatorCommand(int aIndicatorInt) {
                // An indicator value of 0 sets the configuration's kinds value to -2; any other
                // value changes nothing.
                if (aIndicatorInt == 0) {
                    getConfiguration().setWfsBlefKindsOfConnection(-2);
                }
            }
        }

        /* Fish log reconnect */
        private class SecondHalfReconnectFishLogHandlerTask implements IHandlerTask {
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectFishLogHandlerTask#onHandleMessage() aWhat=" + aWhat);
                switch (aWhat) {
                // The fish log reconnect finishes only on this code; startSecondHalfTask requested
                // the fish data transfer when it installed this task.
                case 0x12D:
                    removeMessages(MSG_FAILED);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;
                default:
                }
            }
        }
    }

}
