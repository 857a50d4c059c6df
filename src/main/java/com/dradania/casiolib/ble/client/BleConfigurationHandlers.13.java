package com.dradania.casiolib.ble.client;
import android.os.Looper;
import android.os.SystemClock;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

public class BleConfigurationHandlers {

    private interface IHandlerTask {
        public void onHandleMessage(int aWhat, Object aObj);
    }

    /* UseAllFeaturesModel common */
    private static abstract class UseAllFeaturesModelHandlerBase extends BleConfiguration.ConfigurationHandlerBase {
        private static final BleConstants.GattUuid[] PRIMARY_SERVICE_UUIDS = new BleConstants.GattUuid[] {
                BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE  // Casio Watch Features Service
        };

        /* VARIABLES */
        private volatile IHandlerTask mHandlerTask;
        /**
         * -1 means BLEF has not been read yet. Every branch in startSecondHalfTask relies on a
         * value read from BLEF.
         */
        protected int mKindsOfConnection = -1;
        protected boolean mIsNeedResetGoogleAnalyticsData = false;
        protected boolean mIsNeedDisconnectOnWriteCurrentTime = false;
        protected volatile boolean mUpdateReturnWatchSetting = false;

        // Waits for the connection if needed, otherwise enables the CWFS AF notification.
        private Runnable mCheckWaitForConnectionTask = new Runnable() {
            @Override
            public void run() {
                // This may run 3000 ms after being posted, by which time the handler may be
                // closed.
                if (isClosed()) {
                    return;
                }
                // If the client must wait for the connection, TPS TPL is read first. Otherwise the
                // AF notification is enabled straight away.
                if (getConnectWatchClient().isNeedWaitForConnection()) {
                    getConfiguration().requestReadTpsTpl();
                } else {
                    getConfiguration().requestWriteCwfsAfCcc(true);
                }
            }
        };

        /* CONSTRUCTORS */
        public UseAllFeaturesModelHandlerBase(Looper aLooper, BleConfiguration aConfiguration) {
            super(aLooper, aConfiguration);

            // A registered watch takes the reconnect flow, which checks AI. An unregistered one
            // takes the new-connection flow, which reads the name and writes AI.
            if (isRegisteredWatchInfo()) {
                mHandlerTask = new FirstHalfReconnectHandlerTask();
            } else {
                mHandlerTask = new FirstHalfNewConnectHandlerTask();
            }
        }

        @Override
        protected final void onHandleMessage(int aWhat, Object aObj) {
            // Every message goes to whichever task is current, and that task is swapped
            // mid-connection (first half, then a second-half task chosen by kinds of connection).
            // This is why mHandlerTask is volatile and why the method is final: subclasses change
            // the flow only through the task getters.
            mHandlerTask.onHandleMessage(aWhat, aObj);
        }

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

        protected final void nextReadKindsOfConnection() {
            BleConfiguration configuration = getConfiguration();
            // When the air-data sequence asked to update the return setting, BLEF is read again.
            // On the reconnect path that second read writes the watch name instead of rerunning
            // the sequence, because the flag is still true.
            if (mUpdateReturnWatchSetting) {
                configuration.requestReadCwfsBLEF();

            } else if (mKindsOfConnection == 0x80) { // AirData Sequence.
                startSecondHalfTask();

            } else {
                configuration.requestWriteCwfsWn(configuration.getWatchInfo().getName());
            }
        }

        private void startSecondHalfTask() {
            if (mKindsOfConnection == 0x02/* FIND ME */) {
                // Drop any queued failure (999) so it cannot override the success cause set here.
                removeMessages(999);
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
                // The task is replaced before the request is issued. The reply, or the message 6
                // sent below, is then handled by the new task rather than the first-half one. Keep
                // this order in every branch.
                mHandlerTask = getSecondHalfConnectHandlerTask();
                // 0x05 is accepted only here. The new-connection path rejects it, so it arrives
                // only on reconnect.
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
                    // Kinds not listed above start the second-half task directly, without a
                    // further read.
                    sendEmptyMessage(6);
                }
            }
        }

        @Override
        protected BleConstants.GattUuid[] getPrimaryServiceUuids() {
            return PRIMARY_SERVICE_UUIDS;
        }

        /**
         * A hook for mission-log connections (0x08). By default it uses the same task as the
         * general second half.
         */
        protected IHandlerTask getSecondHalfConnectMissionLogHandlerTask() {
            return getSecondHalfConnectHandlerTask();
        }

        protected abstract IHandlerTask getSecondHalfConnectHandlerTask();

        /* Watch Info is registered */
        private class FirstHalfReconnectHandlerTask implements IHandlerTask {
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
                    // Null or any non-Boolean payload counts as failure.
                    if (!(aObj instanceof Boolean)) {
                        sendEmptyMessage(999); // FAILED
                    } else {
                        Boolean successCheck = (Boolean) aObj;
                        if (successCheck) {
                            configuration.requestReadCwfsBLEF();
                        } else {
                            // An AI mismatch stops analytics for this connection and deletes the
                            // stored watch info before failing.
                            getGattClientService().getAnalyticsServer().setDisableAnalyticsOnCurrentConnection(
                                    getConnectWatchClient().getDevice());
                            configuration.deleteWatchInfo();
                            setFailureCause(BleConfiguration.FailureCause.MISMATCH_AI);
                            sendEmptyMessage(999); // FAILED
                        }
                    }
                    break;

                case 0x12: // CWFS BLEF
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999); // FAILED
                        break;
                    }

                    // Check KindsOfConnection
                    byte[] readBytes = (byte[]) aObj;
                    mKindsOfConnection = RemoteCasioWatchFeaturesService.getBLEFKindsOfConnection(readBytes);
                    configuration.setWfsBlefKindsOfConnection(mKindsOfConnection);

                    // Check whether connecting may continue
                    final GattClientService.ConnectingContinueResult checkResult = getConnectingContinueResultForRestrictMultiConnection(mKindsOfConnection);
                    if (checkResult == GattClientService.ConnectingContinueResult.FAILED) {
                        Log.d(Log.Tag.BLUETOOTH, "Current application state is cannot connection. kindsOfConnection=" + mKindsOfConnection);
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999); // FAILED
                        break;
                    } else if (checkResult == GattClientService.ConnectingContinueResult.ONLY_TIME_ADJUST) {
                        mIsNeedDisconnectOnWriteCurrentTime = true;
                    }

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
                    // This blocks the handler thread for 2 s, so no other message is handled
                    // meanwhile.
                    if (isWaitOnFirstWrite()) {
                        SystemClock.sleep(2000L);
                    }
                    // Runs the check at once, unlike the 3000 ms delay used for 0x1B.
                    mCheckWaitForConnectionTask.run();
                    break;
                default:
                }
            }
        }

        /* Watch Info is new */
        private class FirstHalfNewConnectHandlerTask implements IHandlerTask {

            private String mReadWatchName = null;

            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() aWhat=" + aWhat);
                final BleConfiguration configuration = getConfiguration();
                switch (aWhat) {

                case 0x1B:
                    postDelayed(mCheckWaitForConnectionTask, 3000L);
                    break;

                case 0x1A:
                    WatchInfo watchInfo = configuration.getWatchInfo();
                    // The name read in 0x17 replaces the stored one. If none was read, the
                    // existing name is kept.
                    if (mReadWatchName != null) {
                        watchInfo.setName(mReadWatchName);
                    }
                    // Part-time-link, always-connect devices are not saved.
                    if (!getDeviceType().isPartTimeLinkAndAlwaysConnect()) {
                        getGattClientService().saveWatchInfo(watchInfo);
                    }
                    startSecondHalfTask();
                    break;

                case 0x3E:
                    // Reached from the bonded check in 0x12. Analytics data is marked for reset
                    // before AI is written, matching the non-SMP path.
                    mIsNeedResetGoogleAnalyticsData = true;
                    configuration.requestWriteCwfsAi();
                    break;

                case 0x17: // WatchInfo Name
                    if (!(aObj instanceof String)) {
                        sendEmptyMessage(999); // FAILED
                    } else {
                        mReadWatchName = (String) aObj;
                        configuration.requestReadCwfsBLEF();
                    }
                    break;

                case 0x12: // CWFS BLEF
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999); // FAILED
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
                        sendEmptyMessage(999); // FAILED
                        break;
                    }

                    // A new connection accepts only kinds 0x00, 0x01, 0x09 and 0x0A. Any other
                    // kind fails with MISMATCH_KINDS_OF_CONNECTION.
                    if (!(mKindsOfConnection == 0x00
                        || mKindsOfConnection == 0x01
                        || mKindsOfConnection == 0x09
                        || mKindsOfConnection == 0x0A))
                    {
                        Log.d(Log.Tag.BLUETOOTH, "New connection, bat kinds-of-connection is not connection.");
                        setFailureCause(BleConfiguration.FailureCause.MISMATCH_KINDS_OF_CONNECTION);
                        sendEmptyMessage(999); // FAILED
                        break;
                    }

                    ConnectWatchClient client = getConnectWatchClient();
                    CasioLibUtil.DeviceType deviceType = client.getDeviceType();
                    if (deviceType == null) {
                        Log.e(Log.Tag.BLUETOOTH, "FirstHalfNewConnectHandlerTask#onHandleMessage() deviceType=null");
                        sendEmptyMessage(999); // FAILED
                        break;
                    }

                    // SMP
                    if (deviceType.isSmpPairing()) {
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

                // This message always ends the connection as failed.
                case 0x3D:
                    sendEmptyMessage(999); // FAILED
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
                // A FIND ME connection that is not part-time finishes only when 0xD1 arrives, not
                // right away as 0x02 does.
                case 0xD1:
                    removeMessages(999);
                    finishAllSettings();
                    configuration.notifyOnFinishIfNeeded();
                    break;
                default:
                }
            }
        }

        /* STW reconnect */
        private class SecondHalfReconnectSTWHandlerTask implements IHandlerTask {
            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectSTWHandlerTask#onHandleMessage() aWhat=" + aWhat);
                BleConfiguration configuration = getConfiguration();
                switch (aWhat) {

                case 0x30:
                    if (!(aObj instanceof byte[])) {
                        sendEmptyMessage(999); // FAILED
                    } else {
                        byte[] readBytes = (byte[]) aObj;
                        // The parameters read from the watch are kept on the configuration and
                        // written back unchanged.
                        configuration.updateCwfsSTWConnectionParameter(readBytes);
                        configuration.requestWriteCwfsSSTWConnectionParameter(readBytes);
                    }
                    break;

                case 0x31:
                    configuration.requestReadCwfsSTWControl();
                    break;

                case 0x2F:
                    removeMessages(999);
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
             * The field initializer runs before the constructor body, so the listener is
             * registered on this server for the task's lifetime. It is removed only on 0x2A.
             */
            private final LocationAndHeightServer mLocationAndHeightServer = getConnectWatchClient().getLocationAndHeightServer();

            public SecondHalfReconnectLocationIndicatorHandlerTask() {
                mLocationAndHeightServer.addReceiveLocationIndicatorCommandListener(this);
            }

            public void onHandleMessage(int aWhat, Object aObj) {
                Log.d(Log.Tag.BLUETOOTH, "SecondHalfReconnectLocationIndicatorHandlerTask#onHandleMessage() aWhat=" + aWhat);
                switch (aWhat) {

                case 0x29:
                    // Only the payload type is checked. A valid Integer is otherwise ignored.
                    if (!(aObj instanceof Integer)) {
                        sendEmptyMessage(999); // FAILED
                    }
                    break;

                case 0x2A:
                    if (mLocationAndHeightServer != null) {
                        mLocationAndHeightServer.removeReceiveLocationIndicatorCommandListener(this);
                    }
                    removeMessages(999);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;

                default:
                }
            }

            @Override
            public void onReceiveLocationIndicatorCommand(int aIndicatorInt) {
                // Indicator 0 sets kinds of connection to -2 on the configuration, a value
                // distinct from the -1 "not yet read" default.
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
                // Fish-log reconnect finishes only on 0x12D, after the fish-data transfer
                // requested in startSecondHalfTask.
                case 0x12D:
                    removeMessages(999);
                    finishAllSettings();
                    getConfiguration().notifyOnFinishIfNeeded();
                    break;
                default:
                }
            }
        }
    }
}
