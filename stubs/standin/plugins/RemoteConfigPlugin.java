// Stand-in for the XSDK remote-config plugin: no remote-config server can be had here, so the
// values are the defaults loaded from the app's XML resource (<entry><key/><value/></entry>).
package standin.plugins;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.belsalix.xsdk.InterfaceRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class RemoteConfigPlugin implements InterfaceRemoteConfig {
    private final Context mContext;
    private final Map<String, String> mValues = new HashMap<>();

    public RemoteConfigPlugin(Context context) {
        mContext = context;
    }

    @Override
    public void setDefaults(int resourceId) {
        String tag = "";
        String key = null;
        try (XmlResourceParser parser = mContext.getResources().getXml(resourceId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = "";
                } else if (event == XmlPullParser.TEXT && tag.equals("key")) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && tag.equals("value") && key != null) {
                    mValues.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            Log.e(ServicePlugin.LOG_TAG, "remote config: cannot read defaults " + resourceId, e);
        }
        Log.i(ServicePlugin.LOG_TAG, "remote config: defaults " + mValues);
    }

    @Override
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    @Override
    public String getString(String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    @Override
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
