/*
 * Bridges Flutter method-channel calls to the watch library's synchronous buzzer features, meaning
 * per-type enablement, volume, selected sound, preset and music sound lists, and play or stop on a
 * connected watch. receiveMethod decodes each call's arguments into a SynchronousBuzzerType and
 * its byte code (Timer 0, Alarm 1, AutoLap 2), then reads or writes CasioLibPrefs, the music-list
 * database, or the watch's SynchronousBuzzerServer. Music lists and the selected sound are kept
 * consistent: reading a list drops entries whose URI no longer validates, and saving a list that
 * lacks the selected music resets the selection to the type's default. Buzzer start and stop
 * reports from the BLE service flow back to Flutter as a
 * "SynchronousBuzzerManager.SynchronousBuzzerStateUpdated" event.
 */
package com.dradania.casio_watch_lib;

import android.bluetooth.BluetoothDevice;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.IOnExtraBleEventListener;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerServer;
import com.dradania.casiolib.synchronousbuzzer.SynchronousBuzzerSoundPlayer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Receives BLE service callbacks through IOnExtraBleEventListener, but only
 * onSynchronousBuzzerStateChanged does any work.
 */
public class SynchronousBuzzerManager implements IOnExtraBleEventListener {

    /**
     * Taken once from Library at construction, and then passed as the context argument to every
     * prefs and sound-player helper call.
     */
    GattClientService mService;

    /**
     * Crosses the channel by constant name: incoming strings go through valueOf and outgoing
     * events use toString. A name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    enum SynchronousBuzzerType {Timer, Alarm, AutoLap}

    /**
     * Tags each sound map sent to Flutter. getSynchronousBuzzerInfo picks Music when
     * CasioLibUtil.isUri accepts the URL and Preset otherwise.
     */
    enum SynchronousBuzzerSoundType {Preset, Music}

    // --- Singleton ----------
    private static SynchronousBuzzerManager instance;

    /**
     * Creates the instance lazily on the first call, and every later call returns that same
     * object.
     */
    public static SynchronousBuzzerManager getInstance() {
        if (instance == null) {
            instance = new SynchronousBuzzerManager();
        }
        return instance;
    }

    /**
     * Library's service must already be set before the first getInstance, because the constructor
     * registers this object on it. A null service would fail here.
     */
    private SynchronousBuzzerManager() {
        mService = Library.getInstance().mService;
        mService.addOnExtraBleEventListener(this);
    }

    /**
     * Dispatches on the exact method name. Calls with a map argument read "Type" (plus
     * "Identifier", "URL", "Info", "InfoList", "Volume" or "Enable"), while IsEnable and the two
     * list getters take the type name itself as the argument. Names that match no branch get
     * notImplemented.
     */
    public void receiveMethod(String methodName, Object args, MethodChannel.Result result) {

        if (methodName.equals("Stop")) {
            HashMap map = (HashMap) args;
            String identifier = (String) map.get("Identifier");
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            stop(identifier, typeValue);
            result.success(null);

        } else if (methodName.equals("IsEnable")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) args);
            byte typeValue = convertSynchronousBuzzerType(type);
            result.success(CasioLibPrefs.isSynchronousBuzzerEnabled(mService, typeValue));

        } else if (methodName.equals("SetEnable")) {
            HashMap map = (HashMap) args;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            boolean enable = (Boolean) map.get("Enable");
            CasioLibPrefs.setSynchronousBuzzerEnabled(mService, typeValue, enable);
            result.success(null);

        } else if (methodName.equals("GetSynchronousBuzzerInfo")) {
            HashMap map = (HashMap) args;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            String data = (String) map.get("URL");
            // "URL" may be absent, which means the stored selection is described. A present value
            // is first converted by CasioWatchLibUtil.convertUri. The reply is null when no sound
            // name can be resolved.
            result.success(getSynchronousBuzzerInfo(typeValue, data));

        } else if (methodName.equals("SetSynchronousBuzzerInfo")) {
            HashMap map = (HashMap) args;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            HashMap info = (HashMap) map.get("Info");
            // Only the "URL" of the info map is persisted; its name and sound type are re-derived
            // on the next read.
            CasioLibPrefs.setSynchronousBuzzerSoundName(mService, typeValue, (String) info.get("URL"));
            result.success(null);

        } else if (methodName.equals("GetPresetSynchronousBuzzerInfoList")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) args);
            byte typeValue = convertSynchronousBuzzerType(type);
            result.success(getPresetSynchronousBuzzerInfoList(typeValue));

        } else if (methodName.equals("GetMusicSynchronousBuzzerInfoList")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) args);
            result.success(getMusicSynchronousBuzzerInfoList(type));

        } else if (methodName.equals("SetMusicSynchronousBuzzerInfoList")) {
            HashMap map = (HashMap) args;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            setMusicSynchronousBuzzerInfoList(type, (List) map.get("InfoList"));
            result.success(null);

        } else if (methodName.equals("GetSynchronousBuzzerVolume")) {
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) args);
            byte typeValue = convertSynchronousBuzzerType(type);
            // stored volume is scaled by 1000
            result.success(CasioLibPrefs.getSynchronousBuzzerVolume(mService, typeValue) / 1000.0);

        } else if (methodName.equals("SetSynchronousBuzzerVolume")) {
            HashMap map = (HashMap) args;
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            // Scales the 0 to 1 volume into the stored integer form and truncates the fraction, so
            // 0.75 becomes 750 and 0.7505 (750.5) also becomes 750.
            double volume = (Double) map.get("Volume") * 1000;
            CasioLibPrefs.setSynchronousBuzzerVolume(mService, typeValue, (int) volume);
            result.success(null);

        } else if (methodName.equals("IsPlaying")) {
            HashMap map = (HashMap) args;
            String identifier = (String) map.get("Identifier");
            SynchronousBuzzerType type = SynchronousBuzzerType.valueOf((String) map.get("Type"));
            byte typeValue = convertSynchronousBuzzerType(type);
            result.success(isPlaying(identifier, typeValue));
        } else {
            result.notImplemented();
        }
    }

    /**
     * Resolves the watch and then its buzzer server, and logs a warning and reports false if
     * either is missing rather than failing the call.
     */
    private boolean isPlaying(String identifier, byte type) {
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager isPlaying() not connect device. identifier=" + identifier);
            return false;
        }
        SynchronousBuzzerServer server = watch.mConnectWatchClient.getSynchronousBuzzerServer();
        if (server == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager isPlaying() server is null. identifier=" + identifier);
            return false;
        }
        return server.isPlayingSound(type);
    }

    /**
     * Replaces the whole database music list for the type with the given entries, in their given
     * order and duplicates included. Meanwhile it records whether the current selection's URL
     * appears among them, so a removed selection can be detected after saving.
     */
    private void setMusicSynchronousBuzzerInfoList(SynchronousBuzzerType type, List infoList) {
        byte typeValue = convertSynchronousBuzzerType(type);
        HashMap current = getSynchronousBuzzerInfo(typeValue, null);
        List<SoundListInfo> saveList = new ArrayList<>();
        boolean isExist = false;
        for (HashMap infoHash : (List<HashMap>) infoList) {
            String name = (String) infoHash.get("Name");
            String url = (String) infoHash.get("URL");
            saveList.add(new SoundListInfo(name, url));
            isExist |= ((String) current.get("URL")).equals(infoHash.get("URL"));
        }

        CasioLib.getInstance().getDBHelper().saveMusicList(convertMusicType(type), saveList);

        // the selected music was removed from the list, fall back to the default sound
        SynchronousBuzzerSoundType soundType = SynchronousBuzzerSoundType.valueOf((String) current.get("SoundType"));
        if (soundType == SynchronousBuzzerSoundType.Music && !isExist) {
            CasioLibPrefs.setSynchronousBuzzerSoundName(mService, typeValue, SynchronousBuzzerSoundPlayer.getDefaultSound(typeValue));
        }
    }

    /**
     * Builds maps only for stored music whose URI still validates. When any entry was skipped, it
     * saves the filtered list back through setMusicSynchronousBuzzerInfoList, which prunes the
     * database and may reset the selection to the default.
     */
    private List<HashMap> getMusicSynchronousBuzzerInfoList(SynchronousBuzzerType type) {
        List<HashMap> infoList = new ArrayList<>();
        boolean isDeletedMusic = false;
        for (SoundListInfo info : CasioLib.getInstance().getDBHelper().getMusicList(convertMusicType(type))) {
            if (!SynchronousBuzzerSoundPlayer.isValidMusicUri(mService, info.getFileName())) {
                Log.d(Log.Tag.OTHER, "Invalid data uri=" + info.getFileName());
                isDeletedMusic = true;
                continue;
            }
            byte typeValue = convertSynchronousBuzzerType(type);
            String name = SynchronousBuzzerSoundPlayer.getSoundName(mService, info.getFileName(), true, typeValue);
            HashMap map = new HashMap();
            map.put("SoundType", SynchronousBuzzerSoundType.Music.toString());
            map.put("Name", name);
            map.put("URL", info.getFileName());
            infoList.add(map);
        }

        if (isDeletedMusic) {
            // The maps built above carry "Name" and "URL", which are exactly the keys
            // setMusicSynchronousBuzzerInfoList reads, so they can be saved as they are.
            setMusicSynchronousBuzzerInfoList(type, infoList);
        }

        return infoList;
    }

    /**
     * Lists the sound player's built-in sounds for the type in its order, and marks each with
     * getSoundName's false flag where music entries pass true.
     */
    private List<HashMap> getPresetSynchronousBuzzerInfoList(byte type) {
        List<HashMap> infoList = new ArrayList<>();
        for (String uriStr : SynchronousBuzzerSoundPlayer.getSoundList(type)) {
            HashMap map = new HashMap();
            map.put("SoundType", SynchronousBuzzerSoundType.Preset.toString());
            map.put("Name", SynchronousBuzzerSoundPlayer.getSoundName(mService, uriStr, false, type));
            map.put("URL", uriStr);
            infoList.add(map);
        }
        return infoList;
    }

    /**
     * With data null it describes the stored selection: the stored URL is kept only if
     * isValidMusicUri accepts it and a name resolves, and otherwise the type's default sound is
     * used. With data given it describes that converted URL instead, with no fallback.
     */
    private HashMap getSynchronousBuzzerInfo(byte type, String data) {
        String name = null;
        String uriStr = null;
        if (data == null) {
            uriStr = CasioLibPrefs.getSynchronousBuzzerSoundName(mService, type);
            if (!SynchronousBuzzerSoundPlayer.isValidMusicUri(mService, uriStr)) {
                uriStr = null;
            }
            if (uriStr != null) {
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, uriStr, true, type);
            }
            if (name == null && name == null) {
                uriStr = SynchronousBuzzerSoundPlayer.getDefaultSound(type);
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, uriStr, true, type);
            }
        } else {
            uriStr = CasioWatchLibUtil.convertUri(mService.getApplicationContext(), data);
            if (uriStr != null) {
                name = SynchronousBuzzerSoundPlayer.getSoundName(mService, uriStr, true, type);
            }
        }

        // A null name means nothing could be resolved, so the caller receives null rather than a
        // partial map.
        if (name != null) {
            HashMap infoMap = new HashMap();
            SynchronousBuzzerSoundType soundType = (CasioLibUtil.isUri(uriStr))
                    ? SynchronousBuzzerSoundType.Music : SynchronousBuzzerSoundType.Preset;
            infoMap.put("SoundType", soundType.toString());
            infoMap.put("Name", name);
            infoMap.put("URL", uriStr);
            return infoMap;
        }

        return null;
    }

    /**
     * Asks the connected watch's buzzer server to stop the sound of that type. It only logs a
     * warning and returns when the watch or its server cannot be found.
     */
    private void stop(String identifier, byte type) {
        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager Stop() not connect device. identifier=" + identifier);
            return;
        }

        SynchronousBuzzerServer server = watch.mConnectWatchClient.getSynchronousBuzzerServer();
        if (server == null) {
            Log.w(Log.Tag.OTHER, "SynchronousBuzzerManager Stop() server is null. identifier=" + identifier);
            return;
        }
        server.requestStopAtApp(type);
    }

    // invoke event --------------------------------------------------------------------------------

    private void invokeEvent(String methodName, HashMap arg) {
        // Prefixes the event with this class's simple name, so "SynchronousBuzzerStateUpdated"
        // goes out as "SynchronousBuzzerManager.SynchronousBuzzerStateUpdated".
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + methodName, arg);
    }

    // Listeners -----------------------------------------------------------------------------------

    @Override
    public void onSynchronousBuzzerStateChanged(BluetoothDevice device, boolean isStart, byte buzzerType) {
        // Sends the watch description, the start flag, and the buzzer type as its enum name. For
        // example, byte 1 becomes "Alarm".
        WatchInfo watchInfo = mService.getWatchInfo(device);
        HashMap arg = new HashMap();
        arg.put("Watch", BleManager.getInstance().watchMap(watchInfo));
        arg.put("Start", isStart);
        arg.put("Type", convertSynchronousBuzzerType(buzzerType).toString());
        invokeEvent("SynchronousBuzzerStateUpdated", arg);
    }


    /**
     * The remaining listener callbacks have empty bodies; they are needed only to satisfy the
     * interface.
     */
    @Override
    public void onLiveCheckRequest() {

    }

    @Override
    public void onSetLiveCheckResult(boolean isOK) {

    }

    @Override
    public void onNotificationChanged() {

    }

    @Override
    public void onUpdateTimeConnectionLogHistory(BluetoothDevice bluetoothDevice, List<Calendar> connectionTimeLogHistory, int kindsOfConnection, boolean success) {

    }

    @Override
    public void onScheduleTimerScheduleUpdated(BluetoothDevice bluetoothDevice, boolean success) {

    }

    @Override
    public void onFixedKindsOfConnection(BluetoothDevice bluetoothDevice, Calendar calendar, int kindsOfConnection, boolean success) {

    }

    @Override
    public void onGtsUpdated(boolean success) {

    }

    @Override
    public void onAppTimeZoneChanged(ChangeTimeZoneType changeTimeZoneType, CityInfo cityInfo) {

    }

    @Override
    public void onRewriteStepCountDataRequest() {

    }

    @Override
    public void onSetRewriteStepCountData(long time, List<Integer> stepCountList) {

    }

    /**
     * Any byte other than 0 or 1 falls to AutoLap, so byte 5 maps to AutoLap and converts back to
     * 2.
     */
    SynchronousBuzzerType convertSynchronousBuzzerType(byte type) {
        switch (type) {
            case 0:
                return SynchronousBuzzerType.Timer;
            case 1:
                return SynchronousBuzzerType.Alarm;
            default:
                return SynchronousBuzzerType.AutoLap;
        }
    }

    /**
     * Inverse of the byte-to-type mapping for the three defined constants. These byte codes are
     * what prefs, the sound player and the server receive.
     */
    byte convertSynchronousBuzzerType(SynchronousBuzzerType type) {
        switch (type) {
            case Timer:
                return 0;
            case Alarm:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Selects which database music list a buzzer type reads and writes, so each type keeps its own
     * music selection list.
     */
    CasioLibDBHelper.MusicType convertMusicType(SynchronousBuzzerType type) {
        switch (type) {
            case Timer:
                return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_TIMER;
            case Alarm:
                return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_ALARM;
            default:
                return CasioLibDBHelper.MusicType.SYNCHRONOUS_BUZZER_AUTO_LAP;
        }
    }
}
