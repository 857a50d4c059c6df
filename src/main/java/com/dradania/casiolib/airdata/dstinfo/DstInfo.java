/*
 * Holds the DST cities, rules, selections and version, plus the leap second data, and reloads them
 * under one lock when a load method is called. loadDstRuleData first loads the downloaded version
 * to decide whether the downloaded set is usable. It then reads every rule file from that one
 * source, so downloaded and bundled files are not mixed. readLines turns each file or asset into
 * trimmed lines, without blanks or comment lines, for the parsers.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The DST rule data (cities, rules, selections, version) and the leap second data in use. The
 * downloaded DST rule files are used as one set when their version file is valid, else the bundled
 * set under the air-data asset folder.
 */
public final class DstInfo {

    /**
     * Also handed out by getDstFileLockObject so other code can hold it while working with the DST
     * files; both load methods hold it for their whole run.
     */
    private final Object mDstFileLock = new Object();

    /**
     * Volatile because the getters read without the lock. The list, rules and selections start
     * empty, so they are never null before the first load; the version and leap second fields stay
     * null until loaded.
     */
    private volatile DstVersion mDstVersion;
    private volatile List<CityInfo> mCityInfoList = Collections.emptyList();
    private volatile DstRules mDstRules = DstRules.empty();
    private volatile DstSelections mDstSelections = DstSelections.parse(Collections.<String>emptyList());
    private volatile LeapSecondVersion mLeapSecondVersion;
    private volatile LeapSecond mLeapSecond;

    public Object getDstFileLockObject() {
        return mDstFileLock;
    }

    public void loadDstRuleData(Context aContext) {
        synchronized (mDstFileLock) {
            DstVersion version = DstVersion.load(aContext, true);
            boolean downloaded = version != null;
            // Without a valid downloaded version, every file read below comes from the bundled
            // assets.
            if (!downloaded) {
                version = DstVersion.load(aContext, false);
            }
            List<CityInfo> cities = new ArrayList<>();
            DstRules rules = null;
            DstSelections selections = null;
            // An IOException stops the remaining reads: cities already added are kept, and rules
            // or selections not yet read stay null.
            try {
                addCities(cities, readLines(aContext, DstRule.CITY_HT, downloaded), CityInfo.CityType.ANDROID);
                addCities(cities, readLines(aContext, DstRule.CITY_HTADD, downloaded), CityInfo.CityType.ANDROID_ADD);
                addCities(cities, readLines(aContext, DstRule.CITY_WT, downloaded), CityInfo.CityType.WT_APP);
                rules = downloaded ? DstRules.loadDstRulesFromFile(DstRule.RULE.getLocalFile(aContext, false))
                        : DstRules.loadDstRules(aContext, DstRule.RULE);
                selections = DstSelections.parse(readLines(aContext, DstRule.SELECTION, downloaded));
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
            // The version is stored even when null, and the city list is replaced even when a read
            // failed part way.
            mDstVersion = version;
            mCityInfoList = Collections.unmodifiableList(cities);
            mDstRules = rules != null ? rules : DstRules.empty();
            // Unreadable selections keep the previous value instead of resetting it.
            if (selections != null) {
                mDstSelections = selections;
            }
            Log.d(Log.Tag.OTHER, "DstInfo.loadDstRuleData() downloaded=" + downloaded + ", version=" + version
                    + ", cities=" + cities.size() + ", rules=" + mDstRules.getSize());
        }
    }

    public void loadLeapSecondData(Context aContext) {
        synchronized (mDstFileLock) {
            mLeapSecondVersion = LeapSecondVersion.load(aContext);
            mLeapSecond = LeapSecond.load(aContext);
        }
    }

    public DstVersion getDstVersion() {
        return mDstVersion;
    }

    public LeapSecondVersion getLeapSecondVersion() {
        return mLeapSecondVersion;
    }

    public LeapSecond getLeapSecond() {
        return mLeapSecond;
    }

    public List<CityInfo> getCityInfoList() {
        return mCityInfoList;
    }

    public DstRules getDstRules() {
        return mDstRules;
    }

    public DstSelections getDstSelections() {
        return mDstSelections;
    }

    /** The UTC city of the lists, else a UTC city made from the time zone. */
    public CityInfo getUtcCityInfo() {
        for (CityInfo cityInfo : mCityInfoList) {
            if (cityInfo.isUtc()) {
                return cityInfo;
            }
        }
        return CityInfo.createDummyCityInfoFromTimeZone(CityInfo.CITY_NO_CUSTOM, TimeZone.getTimeZone("UTC"), 0);
    }

    private static void addCities(List<CityInfo> aList, List<String> aLines, CityInfo.CityType aCityType) {
        // Loader.load returns null on any malformed line, so one bad line drops that whole file's
        // cities, not just the line.
        List<CityInfo> cities = CityInfo.Loader.load(aLines, aCityType);
        if (cities != null) {
            aList.addAll(cities);
        }
    }

    private static List<String> readLines(Context aContext, DstRule aRule, boolean aDownloaded) throws IOException {
        // For example, aDownloaded false resolves the file with getLocalFile(ctx, true) and reads
        // it as an asset.
        return readLines(aContext, aRule.getLocalFile(aContext, !aDownloaded), !aDownloaded);
    }

    /** Lines of the rule file in use: the downloaded one when the downloaded set is valid, else the bundled one. */
    static List<String> readLines(Context aContext, DstRule aRule) throws IOException {
        // Loads the downloaded version again on each call, so the choice follows the files present
        // now rather than what loadDstRuleData last chose.
        return readLines(aContext, aRule, DstVersion.load(aContext, true) != null);
    }

    /** The non-blank lines of a file or an asset, without those starting with "#". */
    static List<String> readLines(Context aContext, File aFile, boolean aIsAsset) throws IOException {
        List<String> lines = new ArrayList<>();
        FileReader reader = aIsAsset ? FileReader.createFromAssets(aContext, aFile.getPath()) : FileReader.createFromFile(aFile);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        } finally {
            // Closes the reader even when readLine throws.
            reader.close();
        }
        return lines;
    }
}
