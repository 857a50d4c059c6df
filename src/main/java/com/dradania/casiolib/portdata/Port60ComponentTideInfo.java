package com.dradania.casiolib.portdata;

import android.content.Context;

import com.dradania.casiolib.util.CasioLibUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * A tide port described by up to sixty harmonic components: amplitudes (HcA), phases (HcP) and
 * periods (HcT), as the asset portdata/port60.csv lists them (one header line, then one port a
 * line: id, name, country, area, latitude, longitude for the watch, longitude for the app, Z0,
 * graph pattern, then HcA, HcP and HcT each as values separated by ';').
 */
public final class Port60ComponentTideInfo {

    static final String FILE_NAME = "portdata/port60.csv";
    private static final int COLUMNS = 12;

    private final int mId;
    private final String mPortName;
    private final String mCountry;
    private final String mArea;
    private final double mLatitude;
    private final double mLongitude;
    private final double mLongitudeApp;
    private final double mZ0;
    private final int mGraphPattern;
    private final double[] mHcA;
    private final double[] mHcP;
    private final double[] mHcT;

    private Port60ComponentTideInfo(String[] aColumns) {
        mId = Integer.parseInt(aColumns[0].trim());
        mPortName = aColumns[1].trim();
        mCountry = aColumns[2].trim();
        mArea = aColumns[3].trim();
        mLatitude = Double.parseDouble(aColumns[4].trim());
        mLongitude = Double.parseDouble(aColumns[5].trim());
        mLongitudeApp = Double.parseDouble(aColumns[6].trim());
        mZ0 = Double.parseDouble(aColumns[7].trim());
        mGraphPattern = Integer.parseInt(aColumns[8].trim());
        mHcA = parseValues(aColumns[9]);
        mHcP = parseValues(aColumns[10]);
        mHcT = parseValues(aColumns[11]);
        if (mHcA.length != mHcP.length || mHcA.length != mHcT.length) {
            throw new NumberFormatException("component counts differ");
        }
    }

    private static double[] parseValues(String aColumn) {
        String[] items = aColumn.trim().split(";");
        double[] values = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = Double.parseDouble(items[i].trim());
        }
        return values;
    }

    /** @return the ports of the asset, or null when it cannot be read (the caller retries) */
    public static List<Port60ComponentTideInfo> load(Context aContext) {
        return Port4ComponentTideInfo.loadCsv(aContext, FILE_NAME, COLUMNS, Port60ComponentTideInfo::new);
    }

    /**
     * @return the tide data written to the watch: id (2 bytes), latitude, longitude, Z0 as
     * float32, the component count (1 byte), then amplitude, phase and period of each component
     * as float32, little endian
     */
    public byte[] getWriteData(Context aContext, CasioLibUtil.DeviceType aDeviceType) {
        ByteBuffer buffer = ByteBuffer.allocate(2 + 4 * 3 + 1 + 4 * 3 * mHcA.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) mId);
        buffer.putFloat((float) mLatitude).putFloat((float) mLongitude).putFloat((float) mZ0);
        buffer.put((byte) mHcA.length);
        for (int i = 0; i < mHcA.length; i++) {
            buffer.putFloat((float) mHcA[i]).putFloat((float) mHcP[i]).putFloat((float) mHcT[i]);
        }
        return buffer.array();
    }

    public int getId() { return mId; }
    public String getPortName() { return mPortName; }
    public String getCountry() { return mCountry; }
    public String getArea() { return mArea; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    public double getLongitudeApp() { return mLongitudeApp; }
    public double getZ0() { return mZ0; }
    public int getGraphPattern() { return mGraphPattern; }
    public double[] getValue_HcA() { return mHcA; }
    public double[] getValue_HcP() { return mHcP; }
    public double[] getValue_HcT() { return mHcT; }
}
