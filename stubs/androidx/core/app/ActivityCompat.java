// Stand-in for androidx.core's ActivityCompat (served only as an AAR): the platform permission request.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    /**
     * This calls the API 23 platform method directly, with no fallback for older releases as in
     * androidx.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
