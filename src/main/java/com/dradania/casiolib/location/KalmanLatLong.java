package com.dradania.casiolib.location;

/**
 * One-dimensional Kalman smoother of a position: latitude and longitude share one variance in
 * square metres, which grows with the process noise Q (metres per second) over time and shrinks
 * with each measurement's accuracy.
 */
public class KalmanLatLong {
    private static final float MIN_ACCURACY = 1;

    private float mQMetresPerSecond;
    private long mTimeStampMilliseconds;
    private double mLat;
    private double mLng;
    /** Negative while no measurement has been taken. */
    private float mVariance;

    /** Rejections in a row of the caller's plausibility check. */
    public int consecutiveRejectCount;

    public KalmanLatLong(float aQMetresPerSecond) {
        mQMetresPerSecond = aQMetresPerSecond;
        mVariance = -1;
        consecutiveRejectCount = 0;
    }

    public double get_lat() {
        return mLat;
    }

    public double get_lng() {
        return mLng;
    }

    /**
     * Takes in a measurement and updates the estimate.
     *
     * @param aLat        measured latitude
     * @param aLng        measured longitude
     * @param aAccuracy   measurement accuracy in metres (1 sigma)
     * @param aTimeMillis time of the measurement in milliseconds
     * @param aQ          process noise in metres per second for this step
     */
    public void Process(double aLat, double aLng, float aAccuracy, long aTimeMillis, float aQ) {
        mQMetresPerSecond = aQ;
        if (aAccuracy < MIN_ACCURACY) {
            aAccuracy = MIN_ACCURACY;
        }
        if (mVariance < 0) {
            mTimeStampMilliseconds = aTimeMillis;
            mLat = aLat;
            mLng = aLng;
            mVariance = aAccuracy * aAccuracy;
            return;
        }
        long elapsed = aTimeMillis - mTimeStampMilliseconds;
        if (elapsed > 0) {
            mVariance += elapsed * mQMetresPerSecond * mQMetresPerSecond / 1000;
            mTimeStampMilliseconds = aTimeMillis;
        }
        float gain = mVariance / (mVariance + aAccuracy * aAccuracy);
        mLat += gain * (aLat - mLat);
        mLng += gain * (aLng - mLng);
        mVariance = (1 - gain) * mVariance;
    }
}
