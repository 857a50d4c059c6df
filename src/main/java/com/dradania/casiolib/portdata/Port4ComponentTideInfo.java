package com.dradania.casiolib.portdata;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A tide port described by four harmonic components (M2, S2, K1, O1: phase g and amplitude h),
 * shallow-water corrections and monthly mean sea levels, as the asset portdata/port4.csv lists
 * them (one header line, then one port a line, columns in the order of the fields).
 */
public final class Port4ComponentTideInfo {

    static final String FILE_NAME = "portdata/port4.csv";
    private static final int COLUMNS = 45;

    private final int mId;
    private final String mPortName;
    private final String mCountry;
    private final String mArea;
    private final double mLatitude;
    private final double mLongitude;
    private final double mZ0;
    private final int mGraphPattern;
    /** m2g, m2h, s2g, s2h, k1g, k1h, o1g, o1h, f4, F4, f6, F6. */
    private final double[] mComponents;
    /** Monthly mean sea levels Jan..Dec, then their second values Jan_b..Dec_b. */
    private final double[] mMonthly;
    private final double mTimeDiff2;

    private Port4ComponentTideInfo(String[] aColumns) {
        mId = Integer.parseInt(aColumns[0].trim());
        mPortName = aColumns[1].trim();
        mCountry = aColumns[2].trim();
        mArea = aColumns[3].trim();
        mLatitude = Double.parseDouble(aColumns[4].trim());
        mLongitude = Double.parseDouble(aColumns[5].trim());
        mZ0 = Double.parseDouble(aColumns[6].trim());
        mGraphPattern = Integer.parseInt(aColumns[7].trim());
        mComponents = new double[12];
        for (int i = 0; i < 12; i++) {
            mComponents[i] = Double.parseDouble(aColumns[8 + i].trim());
        }
        mMonthly = new double[24];
        for (int i = 0; i < 24; i++) {
            mMonthly[i] = Double.parseDouble(aColumns[20 + i].trim());
        }
        mTimeDiff2 = Double.parseDouble(aColumns[44].trim());
    }

    /** @return the ports of the asset, or null when it cannot be read (the caller retries) */
    public static List<Port4ComponentTideInfo> load(Context aContext) {
        return loadCsv(aContext, FILE_NAME, COLUMNS, Port4ComponentTideInfo::new);
    }

    /**
     * Reads a port asset: one header line, then one port a line; a line with fewer columns is
     * skipped, one that does not parse is logged and skipped.
     * @return the ports, or null when the asset cannot be read
     */
    static <T> List<T> loadCsv(Context aContext, String aFileName, int aColumns, Function<String[], T> aParser) {
        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(aContext, aFileName);
            List<T> list = new ArrayList<>();
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] columns = line.split(",", -1);
                if (columns.length < aColumns) {
                    continue;
                }
                try {
                    list.add(aParser.apply(columns));
                } catch (NumberFormatException e) {
                    Log.w(Log.Tag.FILE, aFileName + " invalid line:" + line);
                }
            }
            return list;
        } catch (IOException e) {
            Log.w(Log.Tag.FILE, "cannot load " + aFileName, e);
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * @return the tide data written to the watch: id (2 bytes), then latitude, longitude, Z0,
     * the twelve components, the 24 monthly values and TimeDiff2 as float32, little endian
     */
    public byte[] getWriteData(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        ByteBuffer buffer = ByteBuffer.allocate(2 + 4 * (3 + 12 + 24 + 1)).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) mId);
        buffer.putFloat((float) mLatitude).putFloat((float) mLongitude).putFloat((float) mZ0);
        for (double value : mComponents) {
            buffer.putFloat((float) value);
        }
        for (double value : mMonthly) {
            buffer.putFloat((float) value);
        }
        buffer.putFloat((float) mTimeDiff2);
        return buffer.array();
    }

    public int getId() { return mId; }
    public String getPortName() { return mPortName; }
    public String getCountry() { return mCountry; }
    public String getArea() { return mArea; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    public double getZ0() { return mZ0; }
    public int getGraphPattern() { return mGraphPattern; }
    public double getValue_m2g() { return mComponents[0]; }
    public double getValue_m2h() { return mComponents[1]; }
    public double getValue_s2g() { return mComponents[2]; }
    public double getValue_s2h() { return mComponents[3]; }
    public double getValue_k1g() { return mComponents[4]; }
    public double getValue_k1h() { return mComponents[5]; }
    public double getValue_o1g() { return mComponents[6]; }
    public double getValue_o1h() { return mComponents[7]; }
    public double getValue_f4() { return mComponents[8]; }
    public double getValue_F4() { return mComponents[9]; }
    public double getValue_f6() { return mComponents[10]; }
    public double getValue_F6() { return mComponents[11]; }
    public double getValue_Jan() { return mMonthly[0]; }
    public double getValue_Feb() { return mMonthly[1]; }
    public double getValue_Mar() { return mMonthly[2]; }
    public double getValue_Apr() { return mMonthly[3]; }
    public double getValue_May() { return mMonthly[4]; }
    public double getValue_June() { return mMonthly[5]; }
    public double getValue_July() { return mMonthly[6]; }
    public double getValue_Aug() { return mMonthly[7]; }
    public double getValue_Sep() { return mMonthly[8]; }
    public double getValue_Oct() { return mMonthly[9]; }
    public double getValue_Nov() { return mMonthly[10]; }
    public double getValue_Dec() { return mMonthly[11]; }
    public double getValue_Jan_b() { return mMonthly[12]; }
    public double getValue_Feb_b() { return mMonthly[13]; }
    public double getValue_Mar_b() { return mMonthly[14]; }
    public double getValue_Apr_b() { return mMonthly[15]; }
    public double getValue_May_b() { return mMonthly[16]; }
    public double getValue_June_b() { return mMonthly[17]; }
    public double getValue_July_b() { return mMonthly[18]; }
    public double getValue_Aug_b() { return mMonthly[19]; }
    public double getValue_Sep_b() { return mMonthly[20]; }
    public double getValue_Oct_b() { return mMonthly[21]; }
    public double getValue_Nov_b() { return mMonthly[22]; }
    public double getValue_Dec_b() { return mMonthly[23]; }
    /** @return the port's time difference from UTC in hours */
    public double getTimeDiff2() { return mTimeDiff2; }
}
