/*
 * For each package signature, compares either its raw bytes or, for CERT_INPUT_SHA256, the SHA-256
 * digest of those bytes with the given array. An unknown package or one without signatures answers
 * false. It applies only in tests whose Config lists this shadow.
 */
package com.dradania.wac_app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The device's answer to PackageManager.hasSigningCertificate, which Robolectric lacks: true only
 * for an installed package that is signed with the given certificate (or its SHA-256).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningCertificateShadow extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
        PackageInfo info;
        try {
            // GET_SIGNATURES is needed so the returned info carries the signatures that are
            // compared below.
            info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Null signatures are treated as an empty array, so the loop is skipped and the answer is
        // false.
        for (Signature signature : info.signatures == null ? new Signature[0] : info.signatures) {
            byte[] cert = signature.toByteArray();
            // The hash is computed per signature only when the caller passed a digest, so raw
            // certificate bytes are never hashed otherwise.
            if (Arrays.equals(type == PackageManager.CERT_INPUT_SHA256 ? MessageDigest.getInstance("SHA-256").digest(cert) : cert, certificate)) {
                return true;
            }
        }
        return false;
    }
}
