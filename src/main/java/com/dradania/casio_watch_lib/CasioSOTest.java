package com.dradania.casio_watch_lib;

import com.dradania.casiolib.util.CrcTest;
import com.dradania.casiolib.util.EncryptTest;
import com.dradania.casiolib.util.GeoidTest;

import io.flutter.plugin.common.MethodChannel;

/**
 * So file separate test class
 */
@SuppressWarnings("rawtypes")
public class CasioSOTest {
    private static final String TAG = "CasioSOTest";

    /**
     * Singleton instance
     */
    private static CasioSOTest sInstance;
    public static synchronized CasioSOTest getInstance() {
        if (sInstance == null) {
            sInstance = new CasioSOTest();
        }
        return sInstance;
    }
    /** Constructor */
    private CasioSOTest() {
    }

    /**
     * Processing method call from Flutter
     * @param methodName Method name
     * @param arguments Arguments
     * @param result MethodChannel.Result
     */
    public void receiveMethod(String methodName, Object arguments,
                              MethodChannel.Result result) {
        // Each test runs to completion on the calling thread before result is answered.
        // Unrecognized names are answered notImplemented.
        if (methodName.equals("EncryptDecrypt")) {
            encryptDecrypt();
            result.success(null);
        } else if (methodName.equals("Crc")) {
            crc();
            result.success(null);
        } else if (methodName.equals("Geoid")) {
            geoid();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void encryptDecrypt() {
        // Every test is given the application context from CasioWatchLibPlugin.
        EncryptTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
    }

    private void crc() {
        CrcTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
    }

    /**
     * Run the geoid test
     */
    public void geoid() {
        GeoidTest.getInstance(CasioWatchLibPlugin.getApplicationContext()).run();
    }
}
