/*
 * Reads the app's signing certificates from the package manager and turns the first one into MD5,
 * SHA-1 and SHA-256 fingerprints, keyed by short names in one map.
 */
package com.brirenex.toolkits.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * The feature codes of the app's signing certificate.
 */
public class SaveSignatureCode {

    /**
     * Maps "MD5", "SHA1" and "SHA256" to the fingerprint of the app's first signing certificate,
     * as keytool prints it (upper-case hex pairs joined by ':'). Empty when the app has no
     * signature to read.
     */
    public static HashMap<String, String> getCodeList(Context context) {
        HashMap<String, String> codes = new HashMap<>();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return codes;
            }
            // Only the first certificate is used, even when the package reports several.
            byte[] cert = signatures[0].toByteArray();
            // Each pair holds the map key and the MessageDigest algorithm name.
            String[][] kinds = {{"MD5", "MD5"}, {"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}};
            for (String[] kind : kinds) {
                StringBuilder code = new StringBuilder();
                for (byte b : MessageDigest.getInstance(kind[1]).digest(cert)) {
                    // Each byte becomes two upper-case hex digits, with ':' between bytes: 0x0A
                    // then 0xFF gives "0A:FF". A 16-byte MD5 therefore gives 47 characters, and a
                    // 32-byte SHA-256 gives 95.
                    code.append(code.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                codes.put(kind[0], code.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codes;
    }
}
