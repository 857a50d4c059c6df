/*
 * Bridges Flutter method-channel calls for the phone-finder sound to the Casio library.
 * receiveMethod sends each call name to a preference read or write, a sound-list query or preview
 * playback, and replies through the MethodChannel.Result. Sounds cross the channel as maps with
 * SoundType, Name and URL keys, which the inner FindMeInfo builds and parses. One shared instance
 * registers as a find-me state listener when it is built. Preview play/stop and library state
 * changes both reach Flutter as FindMeManager.FindMeStateUpdated events, and the InternalTrigger
 * flag tells the two sources apart.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.SoundListInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.phonefinder.FindMeHandler;
import com.dradania.casiolib.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindMeManager implements FindMeHandler.IFindMeStateListener {
    private static FindMeManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static FindMeManager getInstance() {
        if (instance == null) {
            instance = new FindMeManager();
        }
        return instance;
    }

    /**
     * Registering here lets state changes started by the library reach onChangedFindMeState.
     */
    private FindMeManager() {
        CasioLib.getInstance().getFindMeHandler().addListener(this);
    }

    /**
     * The preview player that is playing now, or null when no preview is running.
     */
    private PhoneFinderSoundPlayer mPlayingPlayer = null;
    /**
     * This initializer runs once, when the instance is built, so a later change to Library's
     * mService is not seen here.
     */
    GattClientService mService = Library.getInstance().mService;
    /**
     * Dispatches on the method name. An unmatched name is answered with notImplemented.
     */
    public void receiveMethod(String name, Object param, MethodChannel.Result result) {
        if (name.equals("FindMeInfo")) {
            result.success(findMeInfo().toHashMap());
        } else if (name.equals("SetFindMeInfo")) {
            // Only the URL is stored, and the parsed name and type are dropped. SoundType must be
            // an exact FindMeSoundType constant name, otherwise valueOf throws.
            FindMeInfo info = new FindMeInfo((HashMap)param);
            CasioLibPrefs.setPhoneFinderSoundName(mService, info.url);
            result.success(null);
        } else if (name.equals("PresetFindMeInfoList")) {
            result.success(presetFindMeInfoList());
        } else if (name.equals("MusicFindMeInfoList")) {
            result.success(musicFindMeInfoList());
        } else if (name.equals("SetMusicFindMeInfoList")) {
            setMusicFindMeInfoList((ArrayList<HashMap>)param);
            result.success(null);
        } else if (name.equals("FindMeVolume")) {
            // stored volume -1000..1000 is reported as 0..1
            double volume = (double)CasioLibPrefs.getPhoneFinderVolume(mService) / 1000 / 2 + 0.5;
            // Example: a stored value of 500 gives 500/1000/2+0.5 = 0.75, and -1000 gives 0.
            result.success(volume);
        } else if (name.equals("SetFindMeVolume")) {
            // This is the inverse of FindMeVolume: 0.75 gives (0.25)*2*1000 = 500. The int cast
            // then truncates toward zero.
            double volume = (((double)param) - 0.5) * 2 * 1000;
            CasioLibPrefs.setPhoneFinderVolume(mService, (int)volume);
            result.success(null);
        } else if (name.equals("GetFindMeInfo")) {
            // The reply is null when the URL cannot be converted or no sound name resolves for it.
            result.success(getFindMeInfo((String)param));
        } else if (name.equals("Play")) {
            play((String)param);
            result.success(null);
        } else if (name.equals("Stop")) {
            stop();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Calling stop first releases any earlier player, so only one preview plays at a time. Flutter
     * therefore gets a Start=false event and then a Start=true event.
     */
    private void play(String url) {
        stop();
        mPlayingPlayer = new PhoneFinderSoundPlayer(mService, mService.getAssets());
        mPlayingPlayer.playSound(mService, url, -1L);
        notifyOnFindMeStateUpdated(true, false);
    }

    /**
     * Runs even when nothing is playing, so every call sends Start=false and hides the find-me UI.
     */
    private void stop() {
        if (mPlayingPlayer != null) {
            mPlayingPlayer.reset(mService);
            mPlayingPlayer.release();
            mPlayingPlayer = null;
        }
        notifyOnFindMeStateUpdated(false, false);
        CasioLib.getInstance().hideFindMe();
    }

    /**
     * The incoming URL is converted first, and the sound type comes from whether the converted
     * value is a URI. Example: a URI with a resolvable name gives a Music map, and a URL that has
     * no name gives null.
     */
    private HashMap getFindMeInfo(String url) {
        url = CasioWatchLibUtil.convertUri(mService.getApplicationContext(), url);
        Log.d(Log.Tag.OTHER, "getFindMeInfo url:" + url);
        String name;
        if (url == null) {
            name = null;
        } else {
            name = PhoneFinderSoundPlayer.getSoundName(mService, url, true);
        }
        Log.d(Log.Tag.OTHER, "getFindMeInfo name:" + name);
        if (name != null) {
            FindMeSoundType type = CasioLibUtil.isUri(url) ? FindMeSoundType.Music : FindMeSoundType.Preset;
            return new FindMeInfo(type, name, url).toHashMap();
        }
        return null;
    }

    /**
     * Replaces the whole stored phone-finder music list with the given maps. If the current
     * selection is music and its URL is missing from the new list, the selection falls back to the
     * default sound.
     */
    private void setMusicFindMeInfoList(ArrayList<HashMap> list) {
        FindMeInfo fminfo = findMeInfo();

        ArrayList<SoundListInfo> soundList = new ArrayList<SoundListInfo>();
        boolean exists = false;
        for (HashMap hash : list) {
            FindMeInfo info = new FindMeInfo(hash);
            soundList.add(new SoundListInfo(info.name, info.url));
            // Records whether the current selection's URL is still among the new entries.
            exists |= fminfo.url.equals(info.url);
        }
        CasioLib.getInstance().getDBHelper().saveMusicList(CasioLibDBHelper.MusicType.PHONE_FINDER, soundList);
        if (fminfo.soundType == FindMeSoundType.Music && !exists) {
            CasioLibPrefs.setPhoneFinderSoundName(mService, getDefaultSoundUrl());
        }
    }

    /**
     * Builds Music maps from the stored list and skips any entry whose URI no longer validates.
     */
    private ArrayList<HashMap> musicFindMeInfoList() {
        ArrayList<HashMap> list = new ArrayList<HashMap>();

        boolean update = false;
        List<SoundListInfo> soundList = CasioLib.getInstance().getDBHelper().getMusicList(CasioLibDBHelper.MusicType.PHONE_FINDER);
        for (SoundListInfo info : soundList) {
            Log.d(Log.Tag.OTHER, "musicFindMeInfoList:" + info.getFileName());
            if (!PhoneFinderSoundPlayer.isValidMusicUri(mService, info.getFileName())) {
                update = true;
                continue;
            }
            String name = PhoneFinderSoundPlayer.getSoundName(mService, info.getFileName(), true);
            list.add(new FindMeInfo(FindMeSoundType.Music, name, info.getFileName()).toHashMap());
        }
        if (update) {
            // Saves the pruned list so invalid entries are removed for good, which can also reset
            // a music selection that was dropped.
            setMusicFindMeInfoList(list);
        }
        return list;
    }

    private ArrayList<HashMap> presetFindMeInfoList() {
        ArrayList<HashMap> list = new ArrayList<HashMap>();

        // Presets come from the player's built-in sound list, and each preset becomes a Preset
        // map.
        for (String url : PhoneFinderSoundPlayer.getSoundList()) {
            String name = PhoneFinderSoundPlayer.getSoundName(mService, url, false);
            list.add(new FindMeInfo(FindMeSoundType.Preset, name, url).toHashMap());
        }
        return list;
    }

    /**
     * Resolves the selected sound in steps. A stored value that fails isValidMusicUri, or whose
     * name cannot be resolved, is replaced by the handler's default sound.
     */
    private FindMeInfo findMeInfo() {
        String url = CasioLibPrefs.getPhoneFinderSoundName(mService);
        if (!PhoneFinderSoundPlayer.isValidMusicUri(mService, url)) {
            url = null;
        }
        String name = url != null ? PhoneFinderSoundPlayer.getSoundName(mService, url, true) : null;
        if (name == null) {
            url = getDefaultSoundUrl();
            name = PhoneFinderSoundPlayer.getSoundName(mService, url, true);
        }
        // The type is chosen from whether the final URL is a URI, not from where the value came
        // from.
        FindMeSoundType type = CasioLibUtil.isUri(url) ? FindMeSoundType.Music : FindMeSoundType.Preset;
        return new FindMeInfo(type, name, url);
    }

    private String getDefaultSoundUrl() {
        return CasioLib.getInstance().getFindMeHandler().getDefaultSoundFileName();
    }

    enum FindMeSoundType {
        Preset,
        Music,
    }
    /**
     * These key names and the enum constant names form the map format that is shared with the
     * Flutter side.
     */
    private class FindMeInfo {
        FindMeInfo(FindMeSoundType soundType, String name, String url) {
            this.soundType = soundType;
            this.name = name;
            this.url = url;
        }
        FindMeInfo(HashMap hash) {
            this.soundType = FindMeSoundType.valueOf((String)hash.get("SoundType"));
            this.name = (String)hash.get("Name");
            this.url = (String)hash.get("URL");
        }
        HashMap toHashMap() {
            HashMap hash = new HashMap();
            hash.put("SoundType", soundType.toString());
            hash.put("Name",  name);
            hash.put("URL", url);
            return hash;
        }

        FindMeSoundType soundType;
        String name;
        String url;
    }

    /**
     * Event names are prefixed with the class's simple name, for example
     * FindMeManager.FindMeStateUpdated.
     */
    private void invokeEvent(String name, HashMap param) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + name, param);
    }

    private void notifyOnFindMeStateUpdated(boolean start, boolean internalTrigger) {
        HashMap hash = new HashMap();
        hash.put("Start", start);
        hash.put("InternalTrigger", internalTrigger);
        invokeEvent("FindMeStateUpdated", hash);
    }

    /**
     * Changes reported by the library are sent with InternalTrigger=true, while play and stop send
     * false.
     */
    @Override
    public void onChangedFindMeState(boolean start) {
        notifyOnFindMeStateUpdated(start, true);
    }
}
