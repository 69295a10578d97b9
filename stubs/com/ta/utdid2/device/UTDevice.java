// Stand-in for the utdid SDK's UTDevice: a random 24-character device id, made once and kept in
// the app's SharedPreferences ("utdid", key "utdid").
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class UTDevice {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
        String id = prefs.getString("utdid", null);
        if (id == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 24; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            id = sb.toString();
            prefs.edit().putString("utdid", id).commit();
        }
        return id;
    }
}
