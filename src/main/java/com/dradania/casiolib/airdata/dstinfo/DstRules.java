package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * DST start and end rules (dst_rule.txt, dst_rule_2.txt). Each line is "ruleNo,startMonth,
 * startWeek,startDayOfWeek,startHour,endMonth,endWeek,endDayOfWeek,endHour": month 1-12, week 1-4
 * or 5 for the last, day of week 1 (Sunday) to 7, hour of local time (standard time at the start,
 * DST at the end). Start and end month 0 mean DST all year. A rule goes to the watch as these nine
 * values, one byte each.
 */
public final class DstRules {

    private static final int COLUMNS = 9;
    /** The rules of dst_rule_2.txt are packed into one 512-byte block. */
    private static final int RULE_2_BLOCK_SIZE = 512;

    private final List<int[]> mRules;

    private DstRules(List<int[]> aRules) {
        mRules = aRules;
    }

    static DstRules empty() {
        return new DstRules(Collections.<int[]>emptyList());
    }

    public int getSize() {
        return mRules.size();
    }

    public byte[] getData(int aIndex) {
        int[] rule = mRules.get(aIndex);
        byte[] data = new byte[rule.length];
        for (int i = 0; i < rule.length; i++) {
            data[i] = (byte) rule[i];
        }
        return data;
    }

    boolean hasRule(int aRuleNo) {
        return findRule(aRuleNo) != null;
    }

    private int[] findRule(int aRuleNo) {
        for (int[] rule : mRules) {
            if (aRuleNo != 0 && rule[0] == aRuleNo) {
                return rule;
            }
        }
        return null;
    }

    /**
     * DST start and end (ms) of the city's rule in the current year; equal when DST lasts all year,
     * null when the city has no DST.
     */
    public long[] getDstRule(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType) {
        int[] rule = findRule(aCityInfo.getDstRule(aDeviceType));
        if (rule == null) {
            return null;
        }
        return getPeriod(rule, aCityInfo.getTimeZone(aDeviceType), aCityInfo.getDstDiff(aDeviceType),
                TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    public boolean isSummerTime(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType) {
        return isSummerTime(aCityInfo, aDeviceType, TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    public boolean isSummerTime(CityInfo aCityInfo, CasioLibUtil.DeviceType aDeviceType, long aTime) {
        int[] rule = findRule(aCityInfo.getDstRule(aDeviceType));
        if (rule == null) {
            return false;
        }
        long[] period = getPeriod(rule, aCityInfo.getTimeZone(aDeviceType), aCityInfo.getDstDiff(aDeviceType), aTime);
        if (period[0] == period[1]) {
            return true;
        }
        // A southern-hemisphere rule ends earlier in the year than it starts.
        return period[0] < period[1] ? (period[0] <= aTime && aTime < period[1]) : (aTime >= period[0] || aTime < period[1]);
    }

    /** Number of the rule whose changes match those of the time zone this year, else 0. */
    public int getDstRuleFromTimeZone(TimeZone aTimeZone) {
        if (!aTimeZone.useDaylightTime()) {
            return 0;
        }
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        int timeZone = aTimeZone.getRawOffset() / 60000;
        int dstDiff = aTimeZone.getDSTSavings() / 60000;
        for (int[] rule : mRules) {
            long[] period = getPeriod(rule, timeZone, dstDiff, now);
            if (period[0] != period[1]
                    && aTimeZone.inDaylightTime(new Date(period[0])) && !aTimeZone.inDaylightTime(new Date(period[0] - 1))
                    && !aTimeZone.inDaylightTime(new Date(period[1])) && aTimeZone.inDaylightTime(new Date(period[1] - 1))) {
                return rule[0];
            }
        }
        return 0;
    }

    /** Start and end (ms) in the year of aTime at the city's standard time. */
    private static long[] getPeriod(int[] aRule, int aTimeZone, int aDstDiff, long aTime) {
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(aTime + aTimeZone * 60000L);
        int year = calendar.get(Calendar.YEAR);
        if (aRule[1] == 0) {
            calendar.clear();
            calendar.set(year, Calendar.JANUARY, 1);
            long start = calendar.getTimeInMillis() - aTimeZone * 60000L;
            return new long[]{start, start};
        }
        long start = getLocalTime(year, aRule[1], aRule[2], aRule[3], aRule[4]) - aTimeZone * 60000L;
        long end = getLocalTime(year, aRule[5], aRule[6], aRule[7], aRule[8]) - (aTimeZone + aDstDiff) * 60000L;
        return new long[]{start, end};
    }

    private static long getLocalTime(int aYear, int aMonth, int aWeek, int aDayOfWeek, int aHour) {
        Calendar calendar = TimeCorrectInfo.getCommonCalendarUTC(0);
        calendar.clear();
        calendar.set(aYear, aMonth - 1, 1, aHour, 0, 0);
        if (aWeek >= 5) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            while (calendar.get(Calendar.DAY_OF_WEEK) != aDayOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            while (calendar.get(Calendar.DAY_OF_WEEK) != aDayOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            calendar.add(Calendar.DAY_OF_MONTH, (aWeek - 1) * 7);
        }
        return calendar.getTimeInMillis();
    }

    public static boolean checkDstRuleFile(File aFile, AirDataConfig.DstInfoFiles.DstRule aRule) {
        DstRules rules = loadDstRulesFromFile(aFile);
        boolean ret = rules != null && rules.getSize() > 0
                && (aRule != AirDataConfig.DstInfoFiles.DstRule.RULE_2 || rules.getSize() * COLUMNS <= RULE_2_BLOCK_SIZE);
        Log.d(Log.Tag.OTHER, "[VALD] " + aFile.getName() + ", result=" + ret);
        return ret;
    }

    /** Null when the file can't be read or is malformed. */
    public static DstRules loadDstRulesFromFile(File aFile) {
        try {
            return parse(DstInfo.readLines(null, aFile, false));
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        }
    }

    /** The rules in use (downloaded, else bundled); empty when they can't be read. */
    public static DstRules loadDstRules(Context aContext, AirDataConfig.DstInfoFiles.DstRule aRule) {
        DstRules rules = null;
        try {
            rules = parse(DstInfo.readLines(aContext, aRule));
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        }
        return rules != null ? rules : empty();
    }

    private static DstRules parse(List<String> aLines) {
        List<int[]> rules = new ArrayList<>();
        Set<Integer> numbers = new HashSet<>();
        for (String line : aLines) {
            String[] items = line.split(",");
            if (items.length != COLUMNS) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                return null;
            }
            int[] rule = new int[COLUMNS];
            try {
                for (int i = 0; i < COLUMNS; i++) {
                    rule[i] = Integer.parseInt(items[i].trim());
                }
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, e);
                return null;
            }
            boolean allYear = rule[1] == 0 && rule[5] == 0;
            if (rule[0] <= 0 || rule[0] > 0xFF || !numbers.add(rule[0]) || (!allYear && !(isValid(rule, 1) && isValid(rule, 5)))) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line);
                return null;
            }
            rules.add(rule);
        }
        return new DstRules(rules);
    }

    private static boolean isValid(int[] aRule, int aIndex) {
        return aRule[aIndex] >= 1 && aRule[aIndex] <= 12 && aRule[aIndex + 1] >= 1 && aRule[aIndex + 1] <= 5
                && aRule[aIndex + 2] >= Calendar.SUNDAY && aRule[aIndex + 2] <= Calendar.SATURDAY
                && aRule[aIndex + 3] >= 0 && aRule[aIndex + 3] <= 23;
    }
}
