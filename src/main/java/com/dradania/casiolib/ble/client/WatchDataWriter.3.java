package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import java.util.Arrays;

public class WatchDataWriter {

  /**
   * Ports are matched by id in the Port4 list first, then the Port60 list. The first match wins,
   * so an id present in both lists only ever uses its Port4 entry.
   */
  public void writeTideData(int aId, final byte[] aTideDataValue, final boolean aWriteResetTideData, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() portId=" + aId + ", TideDataValue=" + CasioLibUtil.toHexString(aTideDataValue) + ", aWriteResetTideData=" + aWriteResetTideData);
    byte[] fWriteData = null;
    for (Port4ComponentTideInfo aPortInfo : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
      if (aPortInfo.getId() != aId) {
        continue;
      }

      fWriteData = aPortInfo.getWriteData(mGattClientService, mDeviceType);
      break;
    }
    if (fWriteData == null) {
      for (Port60ComponentTideInfo aPortInfo : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
        if (aPortInfo.getId() != aId) {
          continue;
        }

        fWriteData = aPortInfo.getWriteData(mGattClientService, mDeviceType);
        break;
      }
    }

    // This check runs after the lookup, so a failed check reports false even when the port was
    // found.
    if (!checkClassVariable()) {
      aCallback.onFinish(false);
      return;
    }

    // With no matching port, the reset write can still go out because it needs no connection
    // token.
    if (fWriteData == null) {
      Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() not found port id=" + aId);
      if (aWriteResetTideData) {
        writeResetTideData(aTideDataValue, aCallback);
      } else {
        aCallback.onFinish(false);
      }
      return;
    }

    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() post");
    // Copied into a final local so the anonymous task can capture it.
    final byte[] fFWriteData = fWriteData;
    mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_TIDE, new ConnectWatchClient.ConnectionProcessTokenTask() {
      @Override
      protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeTideData() run");
        // Stored so that finish() can release it once the sequence ends.
        mConnectionProcessToken = aToken;

        init();

        writeTideData(fFWriteData, aTideDataValue, new IOnFinishListener() {
          @Override
          public void onFinish(boolean aSuccess) {
            // finish() runs first, so the token is released, the looper stopped and mCallback
            // notified before the caller's callback fires.
            finish(aSuccess);
            aCallback.onFinish(aSuccess);
          }
        });
      }
    });
  }
  public void writeDEXData(final byte[] aDEXDataValue, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() DEXDataValue=" + CasioLibUtil.toHexString(aDEXDataValue));
    if (!checkClassVariable()) {
      aCallback.onFinish(false);
      return;
    }
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() post");
    mConnectWatchClient.requestConnectionProcessToken(ConnectWatchClient.ConnectionProcessTokenType.WATCH_DATA_WRITER_FOR_DEX, new ConnectWatchClient.ConnectionProcessTokenTask() {
      @Override
      protected void run(ConnectWatchClient.ConnectionProcessToken aToken) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeDEXData() run");
        mConnectionProcessToken = aToken;

        init();

        writeDexDataSequence(aDEXDataValue, new IOnFinishListener() {
          @Override
          public void onFinish(boolean aSuccess) {
            finish(aSuccess);
            aCallback.onFinish(aSuccess);
          }
        });
      }
    });
  }

  private void writeResetTideData(final byte[] aTideDataValue, final IOnFinishListener aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - writeResetTideData() tideDataValue=" + CasioLibUtil.toHexString(aTideDataValue));
    RemoteCasioWatchFeaturesService.updateTideDataForResetOnTideSettingsWithoutUnit(aTideDataValue);
    // The listener is registered before the write is issued so that the reply cannot arrive
    // unobserved. It removes itself on the first reply, so aCallback fires at most once.
    mWatchFeaturesService.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
      @Override
      public void onWriteTideData(int aStatus, byte aNotificationId) {
        mWatchFeaturesService.removeListener(this);
        // Any GATT status other than GATT_SUCCESS is reported as a failure.
        aCallback.onFinish(aStatus == BluetoothGatt.GATT_SUCCESS);
      }
    });
    mWatchFeaturesService.writeCasioTideData((byte) 2, aTideDataValue);
  }

  private void finish(boolean aSuccess) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - finish()");

    // The completion event is sent only when a data type was set during the sequence.
    if (mNotifyCompleteEventDataType != null) {
      notifyWatchDataTransmitCompleted(mNotifyCompleteEventDataType, false, false, -1, null);
    }

    // Once the looper quits, any handler bound to it receives no further messages.
    mHandlerThreadLooper.quit();
    mGattClientService.removeWatchDataUserInterface(mWatchDataUserInterface);
    mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);

    if (mConnectionProcessToken != null) {
      mConnectionProcessToken.releaseToken();
      mConnectionProcessToken = null;
    }

    if (mCallback != null) {
      mCallback.onFinish(aSuccess);
    }
  }

  private static class ConditionDataInfo {
    public void setWatchCondition(byte[] aValue) {
      // This keeps its own copy, so later changes to the message array do not affect it. A null
      // argument throws.
      mWatchConditionValue = Arrays.copyOf(aValue, aValue.length);
    }

    public int getBatteryLevel() {
      return RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(mWatchConditionValue);
    }

    public int getTemperature() {
      return RemoteCasioWatchFeaturesService.getWatchConditionTemperature(mWatchConditionValue);
    }

    public int getFlashStatus() {
      return RemoteCasioWatchFeaturesService.getWatchConditionFlashStatus(mWatchConditionValue);
    }

    public boolean isWatchConditionNeedEphemerisData() {
      return RemoteCasioWatchFeaturesService.isWatchConditionNeedEphemerisData(mWatchConditionValue);
    }

    private byte[] mWatchConditionValue;
  }
  private interface IOnLoadConditionDataCallback {
    void onLoad(ConditionDataInfo aInfo);
  }
  private void loadConditionData(final IOnLoadConditionDataCallback aCallback) {
    Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData()");

    // The handler is bound to the worker looper, so replies are processed on that thread.
    mCurrentHandler = new Handler(mHandlerThreadLooper) {
      @Override
      public void handleMessage(Message aMsg) {
        Log.d(Log.Tag.BLUETOOTH, "WatchDataWriter - loadConditionData() handleMessage() aMsg.what=" + aMsg.what);
        // mClose makes onLoad fire at most once. Messages that arrive after a result has been
        // delivered are dropped.
        if (mClose) {
          return;
        }

        Object aMsgObj = aMsg.obj;

        switch (aMsg.what) {
        case 2:
          // コンディションデータ取得成功
          byte[] aWatchCondition = null;
          // A reply whose payload is not a byte array is turned into the failure path, so onLoad
          // receives null.
          if (aMsgObj instanceof byte[]) {
            aWatchCondition = (byte[])aMsgObj;
          }
          if (aWatchCondition == null) {
            sendEmptyMessage(99);
            return;
          }

          mCallbackData.setWatchCondition(aWatchCondition);

          mClose = true;

          // The result info is updated before onLoad, so the callback already sees the new
          // battery, temperature and flash values.
          mResultInfo.updateConditionData(mCallbackData.getBatteryLevel(), mCallbackData.getTemperature(), mCallbackData.getFlashStatus(), null);
          aCallback.onLoad(mCallbackData);
          break;

        case 99:
          // コンディションデータ取得失敗
          mClose = true;
          aCallback.onLoad(null);
          break;
        }
      }

      private boolean mClose = false;
      private final ConditionDataInfo mCallbackData = new ConditionDataInfo();
    };

    // The handler must be in place before the read is requested, or the reply would have no
    // receiver.
    requestReadWatchCondition();
  }

  private final ConnectWatchClient mConnectWatchClient;
  private final GattClientService mGattClientService;
  private final CasioLibUtil.DeviceType mDeviceType;
  private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
  private final IWriteCallback mCallback;

  private volatile Looper mHandlerThreadLooper;
  private volatile Handler mCurrentHandler = null;
  private final WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
  private volatile WriteWatchDataType mNotifyCompleteEventDataType = null;

  private volatile WatchDataSequenceResultInfo mResultInfo = null;
  private ConnectWatchClient.ConnectionProcessToken mConnectionProcessToken = null;

  public interface IWriteCallback {
    void onFinish(boolean aSuccess);
  }
}
