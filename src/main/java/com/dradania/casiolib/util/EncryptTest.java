package com.dradania.casiolib.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Self test of the two encodings the library uses: the warranty server's (AWSEncryptionUtil) and
 * the one of stored mail passwords (CasioLibUtil.encrypt/decrypt). Each sample must come back
 * unchanged; the result is logged and shown as a toast.
 */
public class EncryptTest {
    private static final String TAG = "EncryptTest";
    private static final String[] SAMPLES = {"com.example.app", "0123456789ABCDEF", "", "日本語テキスト"};
    private static EncryptTest mInstance = null;
    private final Context mContext;

    private EncryptTest(Context aContext) {
        mContext = aContext;
    }

    public static synchronized EncryptTest getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new EncryptTest(aContext);
        }
        return mInstance;
    }

    /** Must be called on a Looper thread, for the toast. */
    public void run() {
        int failures = 0;
        for (String sample : SAMPLES) {
            try {
                String aws = AWSEncryptionUtil.decrypt(AWSEncryptionUtil.encrypt(sample));
                byte[] local = CasioLibUtil.decrypt(mContext, CasioLibUtil.encrypt(mContext, CasioLibUtil.getBytes(sample)));
                boolean ok = sample.equals(aws) && Arrays.equals(CasioLibUtil.getBytes(sample), local);
                android.util.Log.d(TAG, "sample=" + sample + " ok=" + ok);
                if (!ok) {
                    failures++;
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "sample=" + sample + " error=" + e);
                failures++;
            }
        }
        String message = (failures == 0) ? "EncryptTest OK!" : ("EncryptTest NG! failures=" + failures);
        android.util.Log.d(TAG, message);
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
