/*
 * Runs a hidden developer panel that opens after a shake, then strong light on the light sensor,
 * then another shake, and lets the user view module versions or change the Host and Stage
 * settings. One shared instance keeps the activity, the sensor listeners and the dialogs. The
 * accelerometer and light listeners take turns being registered while mStage counts steps 0 to 2.
 * Reaching step 2 and shaking again opens the main bottom-sheet dialog. One click listener serves
 * every button and moves between the main, version and API dialogs.
 */
package com.brirenex.kms.core;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;

public class DeveloperToolkit {
    private static DeveloperToolkit mInstance = null;

    private Activity mActivity;

    private SensorManager mSensorManager;

    private Vibrator mVibrator;

    private Sensor mAccelerometerSensor;
    private Sensor mLightSensor;
    private Dialog dialogMain;
    private Dialog dialogApi;
    private Dialog dialogVersion;
    private View inflateMain;
    private View inflateApi;
    private View inflateVersion;
    private EditText editText_host;
    private EditText editText_stage;
    /**
     * Gesture progress: 0 means nothing yet, 1 means after the first shake, and 2 means after the
     * bright-light step. Only a shake at 2 opens the panel.
     */
    private int mStage = 0;
    private boolean isAccelerometerStarted = false;
    private boolean isLightStarted = false;

    static final int UPDATE_INTERVAL = 100;

    /**
     * Last processed sample time and axes. They start at zero, so the first sample's interval is
     * the time since the epoch and its rate comes out near zero.
     */
    long mLastUpdateTime;
    float mLastX;
    float mLastY;
    float mLastZ;

    private boolean inited = false;

    /**
     * Creates the instance lazily on the first call. Later calls return the same object.
     */
    public static DeveloperToolkit getInstance() {
        if (mInstance == null)
            mInstance = new DeveloperToolkit();
        return mInstance;
    }

    public void initDeveloperToolkit(Activity activity) {
        // Assigned before the guard, so a later call still replaces the activity that dialogs and
        // toasts use, even once initialised. A null here makes the button listener do nothing.
        mActivity = activity;
        if (mActivity == null || inited)
            return;
        if (mSensorManager != null)
            return;
        // Sensors are looked up only once. If the sensor service or a sensor is missing, the
        // matching field stays null and its register and unregister methods become no-ops.
        mVibrator = (Vibrator) mActivity.getSystemService(mActivity.VIBRATOR_SERVICE);

        mSensorManager = (SensorManager) mActivity.getSystemService(mActivity.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            // 获取光线传感器（TYPE_LIGHT）对象
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        inited = true;
    }

    public void registerAccelerometerListener() {
        // The started flag keeps the listener from being registered twice. The unregister methods
        // check it the same way.
        if (mAccelerometerSensor == null || isAccelerometerStarted)
            return;
        mSensorManager.registerListener(mAccelerometerListener, mAccelerometerSensor,
                SensorManager.SENSOR_DELAY_GAME);
        isAccelerometerStarted = true;
    }

    public void unregisterAccelerometerListener() {
        if (mAccelerometerSensor == null || !isAccelerometerStarted)
            return;
        mSensorManager.unregisterListener(mAccelerometerListener);
        isAccelerometerStarted = false;
    }

    public void registerLightListener() {
        if (mLightSensor == null || isLightStarted)
            return;
        mSensorManager.registerListener(mLightSensorListener, mLightSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        isLightStarted = true;
    }

    public void unregisterLightListener() {
        if (mLightSensor == null || !isLightStarted)
            return;
        mSensorManager.unregisterListener(mLightSensorListener);
        isLightStarted = false;
    }

    /**
     * Compared with shakeRate, which is deltaSum divided by the milliseconds between samples,
     * times 10000. For example, a change of 45 over 120 ms gives 3750, which passes. At the 100 ms
     * minimum interval, the change must exceed about 33.3.
     */
    public int shakeThreshold = 3333;

    /**
     * Reset only after a trigger, never on a calm sample. It therefore counts over-threshold
     * samples whether or not they are consecutive.
     */
    private int mShakeNum = 0;

    private SensorEventListener mAccelerometerListener = new SensorEventListener() {
        // 当加速度变化时回调onSensorChanged
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            if (sensorType != Sensor.TYPE_ACCELEROMETER)
                return;

            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - mLastUpdateTime;

            // Drops samples that arrive less than UPDATE_INTERVAL ms after the last processed one.
            // Dropped samples do not update the stored axes.
            if (timeInterval < UPDATE_INTERVAL)
                return;

            mLastUpdateTime = currentTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - mLastX;
            float deltaY = y - mLastY;
            float deltaZ = z - mLastZ;

            mLastX = x;
            mLastY = y;
            mLastZ = z;

            double deltaSum = Math.sqrt(deltaX*deltaX+deltaY*deltaY+deltaZ*deltaZ);

            // computed shake rate
            float shakeRate = (float)(deltaSum/timeInterval*10000);

            if (shakeRate > shakeThreshold) {
                mShakeNum += 1;
                // Fires on the eleventh over-threshold sample and restarts the count.
                if (mShakeNum > 10) {
                    mShakeNum = 0;
                    // In the long-array form of vibrate, values alternate between wait and buzz.
                    // This one waits 200 ms, then vibrates 200 ms. A repeat index of -1 plays it
                    // once.
                    long pattern[] = {200, 200};
                    mVibrator.vibrate(pattern, -1);

                    // The final shake after the light step opens the panel and restarts the
                    // sequence.
                    if (mStage >= 2) {
                        Log.d("DeveloperToolkit", "showView");
                        buildMainDialog(mActivity);
                        mStage = 0;
                    } else {
                        // The first shake switches listening from motion to light, so the next
                        // step must be bright light.
                        mStage++;
                        registerLightListener();
                        unregisterAccelerometerListener();
                        // This delayed task is never cancelled, so the light and final shake must
                        // both come within 30 seconds of the first shake. When it runs, it resets
                        // mStage, stops the light listener, gives the longer two-pulse buzz and
                        // resumes shake detection. Calls that find a listener already in the
                        // wanted state are skipped by their flags.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mStage = 0;
                                unregisterLightListener();
                                long pattern[] = {200, 200, 300, 400};
                                mVibrator.vibrate(pattern, -1);
                                registerAccelerometerListener();
                            }
                        }, 30000);
                    }
                }
            }
         }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorEventListener mLightSensorListener = new SensorEventListener() {

        private float lux;

        @Override
        public void onSensorChanged(SensorEvent event) {

            int sensorType = event.sensor.getType();
            if (sensorType != Sensor.TYPE_LIGHT)
                return;
            // 获取光线强度
            lux = event.values[0];

            // Only readings above 10000 lux count. This listener is registered only from the
            // first-shake branch, so the increment takes mStage from 1 to 2.
            if (lux > 10000) {
                long pattern[] = {200, 200};
                mVibrator.vibrate(pattern, -1);
                mStage += 1;
                unregisterLightListener();
                // Shake detection resumes for the final shake. The stored axes are left over from
                // before, but the long gap keeps the first rate low.
                registerAccelerometerListener();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Each call inflates a new layout and a new dialog. It stores them in the fields so the click
     * listener can dismiss the current one later.
     */
    public void buildMainDialog(Activity activity) {
        if (activity == null)
            return;
        dialogMain = new Dialog(activity, R.style.ActionSheetDialogStyle);
        // 获取自定义Dialog布局
        inflateMain = LayoutInflater.from(activity).inflate(R.layout.dialog_pops_main, null);

        Button btnVersion = inflateMain.findViewById(R.id.btn_version);
        btnVersion.setOnClickListener(btnListener);
        Button btnApi = inflateMain.findViewById(R.id.btn_api);
        btnApi.setOnClickListener(btnListener);

        // 将布局设置给Dialog
        dialogMain.setContentView(inflateMain);
        // 获取当前Activity所在的窗体
        Window dialogWindow = dialogMain.getWindow();
        // 设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        // 获得窗体的属性
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // 窗口底部与底部偏移0个单位
        layoutParams.y = 0;
        // Combined with bottom gravity and a zero y offset, this makes the dialog a full-width
        // sheet attached to the bottom edge.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
        dialogMain.show();
    }

    public void buildApiDialog(Activity activity) {
        if (activity == null)
            return;
        dialogApi = new Dialog(activity, R.style.ActionSheetDialogStyle);
        // 获取自定义Dialog布局
        inflateApi = LayoutInflater.from(activity).inflate(R.layout.dialog_pops_api, null);

        Button btnBack = inflateApi.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(btnListener);
        Button btnOk = inflateApi.findViewById(R.id.btn_api_ok);
        btnOk.setOnClickListener(btnListener);

        // Kept in fields because the OK handler reads them after this method returns.
        editText_host = inflateApi.findViewById(R.id.edit_host);
        editText_stage = inflateApi.findViewById(R.id.edit_stage);
        // 将布局设置给Dialog
        dialogApi.setContentView(inflateApi);
        // 获取当前Activity所在的窗体
        Window dialogWindow = dialogApi.getWindow();
        // 设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        // 获得窗体的属性
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // 窗口底部与底部偏移0个单位
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
        dialogApi.show();
    }

    public void buildVersionDialog(Activity activity) {
        if (activity == null)
            return;
        dialogVersion = new Dialog(activity, R.style.ActionSheetDialogStyle);
        // 获取自定义Dialog布局
        inflateVersion = LayoutInflater.from(activity).inflate(R.layout.dialog_pops_version, null);

        // Each module adds one line below the text that the layout already holds. HashMap
        // iteration order is unspecified, so the line order can vary. An empty map leaves the
        // layout text unchanged.
        HashMap<String, String> map = CoreWrapper.getModulesVersion();
        if (map.size() > 0) {
            TextView textView = inflateVersion.findViewById(R.id.text_version);
            String text = textView.getText().toString();
            Iterator<String> iterator = map.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                text = text + "\n";
                text = text + "模块名：" + key + " 版本：" + map.get(key);
            }
            textView.setText(text);
        }

        Button btnBack = inflateVersion.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(btnListener);

        // 将布局设置给Dialog
        dialogVersion.setContentView(inflateVersion);
        // 获取当前Activity所在的窗体
        Window dialogWindow = dialogVersion.getWindow();
        // 设置Dialog从窗体底部弹出
        dialogWindow.setGravity(Gravity.BOTTOM);
        // 获得窗体的属性
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // 窗口底部与底部偏移0个单位
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);
        dialogVersion.show();
    }

    /**
     * One listener handles all four buttons by view id. The back id is shared by the API and
     * version layouts.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivity == null)
                return;
            if (v.getId() == R.id.btn_version) {
                dialogMain.dismiss();
                buildVersionDialog(mActivity);
            } else if (v.getId() == R.id.btn_api) {
                dialogMain.dismiss();
                buildApiDialog(mActivity);
            } else if (v.getId() == R.id.btn_back) {
                // Back can come from either sub-dialog, so it dismisses whichever one is showing
                // and then rebuilds the main dialog.
                if (null != dialogApi && dialogApi.isShowing())
                    dialogApi.dismiss();
                if (null != dialogVersion && dialogVersion.isShowing())
                    dialogVersion.dismiss();
                buildMainDialog(mActivity);
            } else if (v.getId() == R.id.btn_api_ok) {
                String host = editText_host.getText().toString();
                String stage = editText_stage.getText().toString();
                // Both fields must be non-empty; otherwise a toast appears and the dialog stays
                // open.
                if (host.equals("") || stage.equals("")) {
                    Toast.makeText(mActivity,
                            "请输入Host和Stage", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both values are written before the event is sent, so anything handling the event
                // sees the new Host and Stage. The event carries an empty map.
                CoreWrapper.modifyKMSConfig("Host", host);
                CoreWrapper.modifyKMSConfig("Stage", stage);
                CoreWrapper.sendCoreEvent("KMS_CORE_MODIFY_KMS_CONFIG", new HashMap<String, String>());
                Toast.makeText(mActivity,
                        "Host和Stage已生效", Toast.LENGTH_SHORT).show();
                // After a successful apply, the API dialog closes without reopening the main
                // dialog.
                dialogApi.dismiss();
            }
        }
    };
}
