/*
 * Verifies that an installed package is signed by a certificate whose SHA-256 digest appears in a
 * list of hex strings, and holds the version constants served by TransferProvider. On API 28 and
 * later the check goes through PackageManager.hasSigningCertificate. On older releases the
 * package's single signature is hashed and compared as hex text. The hex conversion helpers back
 * both paths.
 */
package com.dradania.wac_app.data_transfer;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataTransferUtil {
    /**
     * UriMatcher code for the version path; below it are that path segment and column name, and
     * the value returned there.
     */
    public static final int KEY_TYPE_VERSION = 999;
    public static final String KEY_VERSION = "version";
    public static final int TRANSFER_VERSION = 4;


    private static final String SHASH_WAC_TEST =
            "917c27adf38941cec8627ec34d05ff04e5fe070e8c9f056fce150e0e237c83a2";
    private static final String SHASH_DEVELOP =
            "b06ebb03aed1b6a176eeb426a68bd10e40688619519128ea7df3c8fe6b671911";
    private static final String SHASH_WAC_APP =
            "0e4d834aa4db38790e44bc0a5f30ebfad8b81914256687184e51f759a765753e";
    private static final String SHASH_CONNECTED_APP =
            "0583b1f89b8e2dfa8abd7f242edc1c8e05bee6798fd631b4c2a0ee2fb18a07cf";

    /**
     * Returns a new two-entry array on each call, the same for any forWhat.
     */
    public static String[] getConnectedHashList(int forWhat) {
        return new String[] {
            SHASH_DEVELOP,
            SHASH_CONNECTED_APP
        };
    }

    /**
     * Provider-side entry point. With no hashes it allows only calls from this app's own package;
     * otherwise it checks pkgName against the list using the provider's context.
     */
    public static boolean checkCallingApp(ContentProvider cPvd, String pkgName, String []shash_list) {
        Context context = cPvd.getContext();
        DataTransferLogger.d("##0 pkgnm:"+pkgName+" context:"+context);
        if (shash_list == null || shash_list.length < 1) {
            // ハッシュリストがない場合は自パッケージからの呼び出しのみ許可
            String pkg_privat = context.getPackageName();
            String pkg_provdr = cPvd.getCallingPackage();
            DataTransferLogger.d("## my mypkg:"+pkg_privat+" call:"+pkg_provdr);
            return pkg_provdr.equals(pkg_privat);
        } else {
            return checkCallingApp(context, pkgName, shash_list);
        }
    }

    //
    // このConnectedApplicationから呼ばれているか？
    public static boolean checkCallingApp(Context context, String pkgName, String []shash_list) {
        // Returns false for a null or empty list and true for this app's own package without a
        // signature check. Otherwise it returns true as soon as one hash matches.
        DataTransferLogger.d("##1 pkgnm:"+pkgName+" context:"+context);
        if (shash_list == null || shash_list.length < 1) {
            return false;
        }

        // 自分自身ならtrue
        // 自前の場合はsignatureチェックをせずTrue扱い
        boolean ret = false;
        if (pkgName.equals(context.getPackageName())) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            for (String shash : shash_list) {
                DataTransferLogger.d("2 shash:"+shash);
                // shashは大文字でOK
                if (shash == null) continue;

                // Entries that are not 64 characters long, the hex length of a SHA-256 digest, are
                // skipped.
                if (shash.length() != 64) {
                    continue;
                }

                String shex = shash.toUpperCase();

                // Deleting every run of hex digits leaves only the other characters, so any
                // remainder marks a non-hex entry; one containing a G leaves "G".
                if (shex.replaceAll("[0-9A-F]+","").length() != 0) {
                    // 16進数以外がある場合
                    continue;
                }

                // shashはString型でvalidationチェック済のはず
                PackageManager pMgr = context.getPackageManager();
                try {
                    // The 64 hex characters become 32 bytes, compared as the SHA-256 digest of a
                    // signing certificate.
                    ret |= pMgr.hasSigningCertificate(pkgName, strHex2byte(shex),
                            PackageManager.CERT_INPUT_SHA256);
                    if (ret) {
                        break;
                    }
                } catch (java.lang.NullPointerException e) {
                    // A NullPointerException here stops the loop and reports no match.
                    DataTransferLogger.e("No this package(" + pkgName + ") " + e.toString());
                    ret = false;
                    break;
                }
            }
        } else {
            try {
                // 全署名ハッシュをチェック
                for (String shash : shash_list) {
                    // A NameNotFoundException on any entry ends the whole check with false.
                    ret |= checkOldVersion(context, pkgName, shash);
                    if (ret) break;
                }
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                DataTransferLogger.e("No this package info(" + pkgName + ") " + e.toString());
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Hashes the package's signature with SHA-256 and compares the upper-case hex with shash. A
     * package with zero or several signatures never matches.
     */
    static private boolean checkOldVersion(Context context, String pkgName, String shash)
            throws PackageManager.NameNotFoundException, java.lang.NullPointerException {
        if (pkgName == null || shash == null) {
            return false;
        }
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                pkgName, PackageManager.GET_SIGNATURES);
        byte[] msbyte = null;
        if (packageInfo == null) {
            //There is no package added to system
            return false;
        } else {
            if (packageInfo.signatures.length != 1) {
                return false;
            }
            msbyte = pickupSha256(packageInfo.signatures[0].toByteArray());
            String shash_gen = byte2strHex(msbyte);
            // If no digest could be made, shash_gen is null and equals gives false.
            return shash.toUpperCase().equals(shash_gen);
        }
    }

    /**
     * Returns null when the runtime offers no SHA-256.
     */
    private static byte[] pickupSha256(byte[] bytes) {
        byte[] ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            ret = md.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }


    /**
     * Two upper-case hex digits per byte, so (byte)0xFF gives "FF" and a 32-byte digest gives 64
     * characters.
     */
    private static String byte2strHex(byte[] bytes){
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Parses two characters per byte, so "0AFF" gives {0x0A, (byte)0xFF}, and the 64-character
     * input from checkCallingApp gives 32 bytes.
     */
    private static byte[] strHex2byte(String hex){
        if (hex == null) return null;
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int x = 0, y = 2; x < len; x += 2, y += 2) {
            // Substringの最大長はhexの最大長
            String byteHex = hex.substring(x, Math.min(y, len));
            data[x / 2] = (byte) Integer.parseInt(byteHex, 16);
        }
        return data;
    }
}
