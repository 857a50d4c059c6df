package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;

import com.dradania.casiolib.R;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;
import java.util.concurrent.TimeUnit;

public class BleConfigurationHandlers {
    /**
     * Budget for the watch's notification response after the settings write, 60 s = 60000 ms,
     * handed to setNoResponseFailedMessage.
     */
    private static final long
        TIMEOUT_RESPONSE_TIME = TimeUnit.SECONDS.toMillis(60);

    /**
     * Second-stage step table for CasioEqb500Handler, chosen once the address type is known, so
     * one outer handler can drive two different write sequences.
     */
    private interface IHandlerTask {
        void onHandleMessage(int what, Object msg);
    }

    /**
     * Drives the EQB-500 connection setup as a chain of message codes. Codes 2, 18, 5, 7 and 6 are
     * handled here. Every other code goes to mHandlerTask, which stays null until code 18 arrives,
     * so such codes are dropped before then.
     */
    private static final class CasioEqb500Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        /**
         * Replaced on every code 18; the last choice wins for all later delegated codes.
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
                case 2:
                    // Blocks this handler's looper thread for 2 s, so every queued message waits
                    // as well.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    // Only random-address peers read BLEF first; otherwise the flow jumps straight
                    // to code 18 on this same handler.
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                // Picks the task before the SBLE read is requested, so any later delegated code
                // already finds a task in place.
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
                case 5: {
                    // A payload that is not a byte[] is treated exactly like a missing one.
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;

                    if (bytes == null) {
                        configuration.requestWriteLlsAlertLevel();
                    } else {
                        configuration.updateCwfsSBLE(bytes);
                        configuration.requestWriteCwfsSBLE(bytes);
                    }
                    break;
                }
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
         * Sequence for non-limited-random-address watches. It has two modes selected by
         * mWriteEnableCccInConfig, which starts true and only code 201 turns false. There is no
         * path back to true within this task.
         */
        private class DefaultHandlerTask implements IHandlerTask {
            private boolean mWriteEnableCccInConfig = true;

            @Override
            public void onHandleMessage(int what, Object msg) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
                    case 32: {
                        // A non-byte[] msg becomes null and is handed to checkAndUpdateCwfsSBasic
                        // as such.
                        final byte[] bytes = (msg instanceof byte[]) ? (byte[]) msg : null;

                        if (configuration.checkAndUpdateCwfsSBasic(bytes)) {
                            configuration.requestWriteCwfsSBasic(bytes);
                        } else {
                            configuration.requestWriteCvssANotWReqNotCcc(true);
                        }
                        break;
                    }
                    case 4:
                        // Pauses the looper thread 100 ms before the next write.
                        SystemClock.sleep(100);
                        configuration.requestWriteCvssANotComSetNotCcc(true);
                        break;
                    case 13:
                        // After code 201, the ComSet CCC is written with false instead of enabling
                        // the SBLE CCC.
                        if (mWriteEnableCccInConfig) {
                            configuration.requestWriteCwfsSBleCcc(true);
                        } else {
                            configuration.requestWriteCvssANotComSetNotCcc(false);
                        }
                        break;
                    case 14:
                        if (mWriteEnableCccInConfig) {
                            // The write phase is marked finished before notifyOnFinishIfNeeded, so
                            // the check already sees it.
                            finishWriteSetting();
                            configuration.notifyOnFinishIfNeeded();
                            // The 60 s failure timer is armed only while the notified setting is
                            // still pending; 200 or 207 finish that setting.
                            if (!isFinishedNotifiedSetting()) {
                                // Setting has succeeded, you need to wait for the watch to return a notification response
                                setNoResponseFailedMessage(TIMEOUT_RESPONSE_TIME);
                            }
                        } else {
                            configuration.requestWriteCctsCt();
                        }
                        break;
                    case 12:
                        SystemClock.sleep(100);
                        configuration.requestWriteIasAl();
                        break;
                    case 201:
                        // Cleared before the disable write so that the following 13 and 14 steps
                        // take their false branches.
                        mWriteEnableCccInConfig = false;
                        configuration.requestWriteCvssANotWReqNotCcc(false);
                        break;
                    case 33:
                        configuration.requestWriteCvssANotWReqNotCcc(true);
                        break;
                    case 200:
                    case 207:
                        finishWriteNotifiedSetting();
                        configuration.notifyOnFinishIfNeeded();
                        break;
                }
            }
        }

        /**
         * Sequence for watches whose inhibit server reports a limited random address. Here codes
         * 200 and 207 end all settings at once instead of only the notified one.
         */
        private class RandomAddressHandlerTask implements IHandlerTask {
            @Override
            public void onHandleMessage(int what, Object msg) {
                final BleConfiguration configuration = getConfiguration();
                switch (what) {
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
                    case 200:
                        // Requested before finishAllSettings; code 207 ends the same way but
                        // without this request.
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
     * Find-me variant. It uses only the immediate-alert service and a short chain: 2, then 18,
     * then 8, and finally 14 on the non-random path.
     */
    private static final class CasioEqb500FindMeHandler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_IMMEDIATE_ALERT_SERVICE };
        /**
         * Captured at code 18 and read at code 8; code 8 before 18 sees false.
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
                case 2:
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000);
                    }
                    if (CasioLibUtil.isRandomAddress(getGattClientService())) {
                        configuration.requestReadCwfsBLEF();
                    } else {
                        sendEmptyMessage(18);
                    }
                    break;
                // A null server counts as not random, the same as in CasioEqb500Handler.
                case 18: {
                    InhibitServiceDiscoveryServer server =
                        getConnectWatchClient().getInhibitServiceDiscoveryServer();

                    mIsRandomAddress = (server != null && server.isLimitedRandomAddress());

                    configuration.requestWriteCiasAlCcc(true);
                    break;
                }
                case 8:
                    // Random-address watches stop after the alert CCC; the others go on to the
                    // ComSet CCC write.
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
     * EQB-510 chain. It adds a DST step: the watch version is read (202, 37), rules are sent if
     * versions differ (then 100), and it notifies on 38.
     */
    private static final class CasioEqb510Handler extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[]{ BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE, BleConstants.GattUuid.CASIO_VIRTUAL_SERVER_SERVICE };
        /**
         * True only after code 100 in this session; code 38 notifies only then.
         */
        private boolean mIsUpdatedDstVersion = false;
        private boolean mWriteEnableCccInConfig = true;
        /**
         * Field initializer, evaluated once per handler after the super constructor returns.
         */
        private final int mAppWatchVersion = getDstVersion();
        /**
         * Set when a DST update is skipped during pairing; read at code 200 to ask for a
         * reconnect.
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
                        SystemClock.sleep(2000);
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
                case 13:
                    // When the CCC phase is disabled, the DST watch-state read is skipped as well.
                    if (mWriteEnableCccInConfig) {
                        configuration.requestReadCwfsDstWatchState();
                    } else {
                        configuration.requestWriteCvssANotComSetNotCcc(false);
                    }
                    break;
                case 34: {
                    // A non-byte[] payload reaches getDstWatchStateValues as null.
                    final byte[] bytes = (msg instanceof byte[]) ? (byte[])msg : null;
                    configuration.requestWriteCwfsDstWatchStateValues(
                        DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), bytes));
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

                    // A missing version payload diverts to code 999 instead of comparing versions.
                    if (bytes == null) {
                        sendEmptyMessage(999);
                        break;
                    }

                    int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);

                    // Matching versions still get written back, so the chain continues through the
                    // same write step.
                    if (version == mAppWatchVersion) {
                        configuration.requestWriteCwfsVersionInformation(version);
                    } else {
                        // Outside pairing, DST data is always sent on a mismatch. During pairing
                        // it is sent only if isEnableUpdateDstOnPairing allows; otherwise the
                        // watch's own version is written back unchanged and a reconnect prompt is
                        // queued.
                        if (!isPairingConnect() || CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            configuration.requestSendDstData(false);
                        } else {
                            mSendReconnectToUpdateDstRuleNotification = true;
                            configuration.requestWriteCwfsVersionInformation(version);
                        }
                    }
                    break;
                }
                case 100:
                    mIsUpdatedDstVersion = true;
                    // After DST data is sent, the app's version is written, not the one read from
                    // the watch.
                    configuration.requestWriteCwfsVersionInformation(mAppWatchVersion);
                    break;

                case 36:
                    SystemClock.sleep(100);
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
                    // The reconnect message is shown only if notifyOnFinishIfNeeded returned true;
                    // the flag alone is not enough.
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
     * ECB-500 chain, close to CasioEqb510Handler. It adds the SALM read, the alert CCC (7),
     * watch-state codes (15, 34) and the find-me result (208). DST data is sent with true rather
     * than false.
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
                        SystemClock.sleep(2000);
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
                        // When the CCC phase is disabled, the SALM read is skipped as well.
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
                        sendEmptyMessage(999);
                        break;
                    }

                    int version = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.getVersion(bytes);

                    if (version == mAppWatchVersion) {
                        configuration.requestWriteCwfsVersionInformation(version);
                    } else {
                        if (!isPairingConnect() || CasioLibUtil.isEnableUpdateDstOnPairing(getGattClientService())) {
                            // Same pairing gate as CasioEqb510Handler, but passes true to
                            // requestSendDstData.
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
                    SystemClock.sleep(100);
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
                case 208:
                    // The cause is set first so it is already in place when notifyOnFinishIfNeeded
                    // runs.
                    setFailureCause(BleConfiguration.FailureCause.SUCCESS_FINDME);
                    finishWriteNotifiedSetting();
                    configuration.notifyOnFinishIfNeeded();
                    break;
            }
        }
    }
}
