package com.dradania.casio_watch_lib;

/**
 * A watch hand, as listed to Flutter in DigitalAttention's AutoHandSetHands; the value is the
 * bit number of the hand in the watch's status bitmask.
 */
public enum HandType {
    HomeTimeSecond(0),
    HomeTimeMinute(1),
    HomeTimeHour12(2);

    private final int mValue;

    HandType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
