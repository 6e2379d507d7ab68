/*
 * Main screen of the app. It lays out a logo, help, setup and start buttons and a Wi-Fi name box,
 * all scaled from the screen's shorter side. The buttons open other activities, and the Wi-Fi box
 * opens the system Wi-Fi settings. A background thread refreshes the SSID about once a second; it
 * is paused in onPause and resumed in onResume. onCreate asks for any missing permissions in one
 * dialog. onResume re-checks storage and location without prompting, and permission results update
 * the state fields. When needsFileCopy is set, a thread waits for write permission and copies a
 * bundled asset into the app's external files folder. Exiting through back needs two presses
 * within 2 seconds.
 */
package com.renberio.camtechfpv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lcfld.vision410w.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ConnectionState;
import unnamed.ControllerBase;
import unnamed.FileUtils;
import unnamed.NetUtil;
import unnamed.PrefsUtil;
import unnamed.SdkManager;

public class MainActivity extends Activity implements View.OnClickListener, SdkManager.StateListener {
    /**
     * Shared singleton that is attached to this activity in onCreate.
     */
    public static SdkManager controller = SdkManager.getInstance();
    public boolean running = true;
    public static int screenWidth, screenHeight;

    public FrameLayout rootView;

    private ImageView logoView;
    private ImageView helpButton, setupButton;
    private TextView startButton;
    public static boolean needsFileCopy;
    private Thread copyThread = null;

    private float wifiTextWidth = 0;
    private float unit = 0;
    private TextView wifiText = null;
    /**
     * Holds the last result of requestPermission: 1 granted, 0 not granted, -1 must be enabled in
     * settings.
     */
    private int locationPermissionState = 0;
    public static final String[] requiredPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private int storagePermissionState = 0;
    private String deviceName = null;

    public static int getRequestCount(Context context, String permission) {
        // Counts are stored per permission under "XXH-" plus the permission name, and read as 0
        // when never saved.
        return (Integer) PrefsUtil.getPref(context, "XXH-" + permission, 0);
    }

    public static void saveRequestCount(Context context, String permission, int count) {
        PrefsUtil.putPref(context, "XXH-" + permission, count);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Returns 1 if granted, 0 if not granted (request sent or not allowed), -1 if the user has to enable it in settings.
    private int requestPermission(String permission, int request, boolean canRequest) {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (canRequest) {
                int requestCount = getRequestCount(this, permission);
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // The first request always goes to the system. Later ones go only when the system
                // wants a rationale. Because the count is only ever saved as 1, a count of 1 with
                // no rationale returns -1.
                if (showRationale || requestCount == 0) {
                    new StringBuilder().append("RequestPower: 没有权限，向系统请求权限 rqCount:").append(requestCount);
                    ActivityCompat.requestPermissions(this, new String[] { permission }, request);
                    if (requestCount == 0) {
                        saveRequestCount(this, permission, 1);
                    }
                } else {
                    new StringBuilder().append("RequestPower: 没有权限，请到设置中打开").append(" rqCount").append(requestCount);
                    return -1;
                }
            }
            return 0;
        }
        return 1;
    }

    @Override
    public void onStateChanged(ControllerBase deviceBase, ConnectionState state) {

    }

    /**
     * Returns true only when every permission is already granted, and false for null or empty
     * input. Only the missing ones are requested, in one dialog. For example, if location is
     * granted but storage is not, only storage is asked and false is returned.
     */
    private boolean requestPermissions(String[] permissions, int request, boolean canRequest) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        List<String> denied = new ArrayList<>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                denied.add(s);
            }
        }
        if (denied.size() == 0) {
            return true;
        }
        if (canRequest) {
            ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), request);
        }
        return false;
    }

    public int requestLocationPermission(boolean canRequest) {
        // Request code 2 is the one that onRequestPermissionsResult maps to
        // locationPermissionState.
        return locationPermissionState = requestPermission("android.permission.ACCESS_FINE_LOCATION", 2, canRequest);
    }

    public int requestStoragePermission(boolean canRequest) {
        int sdk = Build.VERSION.SDK_INT;
        // On SDK levels above 28 storage counts as granted without asking.
        if (sdk > 28) {
            storagePermissionState = 1;
            return storagePermissionState;
        }
        storagePermissionState = requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1, canRequest);
        return storagePermissionState;
    }

    // Refreshes the shown Wi-Fi name about once a second while not paused.
    private class WifiPollThread extends Thread {
        /**
         * Polling stops when running is cleared or the thread is interrupted, since an interrupted
         * sleep breaks the loop.
         */
        private boolean running = true;
        public boolean paused = false;
        private long lastPollMs = 0;
        private long elapsedMs = 0;

        public void run() {
            while (running) {
                try {
                    sleep(10);
                } catch (Exception e) {
                    break;
                }
                long curMs = System.currentTimeMillis();
                // lastPollMs is not advanced while paused, so the first tick after resuming polls
                // at once if more than a second has passed.
                if (paused)
                    continue;
                // lastPollMs starts at 0, so the first tick polls immediately.
                if ((curMs - lastPollMs) > 1000) {
                    lastPollMs = curMs;
                    Runnable runnable = new Runnable() {
                        public void run() {
                            // The SSID is read and shown inside the UI-thread runnable, not on the
                            // polling thread.
                            String ssid = NetUtil.getSsid(MainActivity.this);
                            new StringBuilder().append("ssid: ").append(ssid);
                            wifiText.setText(ssid);
                        }
                    };
                    MainActivity.this.runOnUiThread(runnable);
                }
            }
        }
    }

    private WifiPollThread pollThread = null;

    @Override
    public void onSdkChanged(SdkManager.SdkType type) {
    }

    private void initWifiButton() {
        wifiText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(i);
            }
        });
        wifiText.setText("");
    }

    private long lastBackPressMs = 0;

    /**
     * The first press, or any press more than 2000 ms after the last counted one, only shows a
     * toast and records the time. For example, presses 1500 ms apart exit, while presses 2500 ms
     * apart show the toast again.
     */
    private void handleBackPress() {
        Boolean moreThan2s = System.currentTimeMillis() - lastBackPressMs > 2000;
        new StringBuilder().append("lgExitApp: ").append(moreThan2s);
        if (moreThan2s) {
            lastBackPressMs = System.currentTimeMillis();
            NetUtil.showToast(this, getString(R.string.ShowMsg_DClickExit));
        } else {
            NetUtil.exitApp();
            finish();
        }
    }

    private boolean flag = false;
    private float wifiBoxHeight = 0;
    private float margin = 0;

    private void layoutWifiText(boolean full) {
        int W = Math.max(MyApplication.screenWidth, MyApplication.screenHeight);
        int H = Math.min(MyApplication.screenWidth, MyApplication.screenHeight);
        int pad = (int) (unit * 0.2f);
        // The box is centred in a wifiBoxHeight band below the top margin. For example, with
        // H=1080: unit 108, band 129.6, margin 86.4, so y = 10.8 + 86.4 = 97.2 and the width is
        // 540. The text is 43.2 px with 21 px side padding.
        NetUtil.setFrame(margin, (wifiBoxHeight - unit) / 2 + margin, wifiTextWidth, unit, wifiText);
        wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit / 2.5f);
        wifiText.setPadding(pad, 0, pad, 0);
        NetUtil.setRoundedBorder(0, 2, 0xff333333, unit / 2.0f, wifiText);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whenever request 201 returns, the log file is deleted regardless of resultCode.
        if (requestCode == 201) {
            boolean deleted = FileUtils.deleteFile(MyApplication.logFilePath);
            new StringBuilder().append("删除日志文件: ").append(deleted);
        }
    }

    public void onBackPressed() {
        handleBackPress();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.mainHelp: {
                NetUtil.openActivity(this, HelpActivity.class, null);
            }
            break;
            case R.id.mainSetup: {
                NetUtil.openActivity(this, SetActivity.class, null);
            }
            break;
            case R.id.mainStart: {
                NetUtil.openActivity(this, NewControlActivity.class, null);
            }
            break;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Settings are applied before super so the new configuration is handled with them in
        // place.
        AppSettings.applySettings(this);
        super.onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppSettings.applySettings(this);
        setContentView(R.layout.activity_main);
        deviceName = AppSettings.getDeviceName(this);
        screenWidth = MyApplication.screenWidth;
        screenHeight = MyApplication.screenHeight;
        rootView = (FrameLayout) findViewById(R.id.ActMainView);
        wifiText = (TextView) findViewById(R.id.ActMainWiFiBtn);
        logoView = (ImageView) findViewById(R.id.mainlogoimg);
        helpButton = (ImageView) findViewById(R.id.mainHelp);
        setupButton = (ImageView) findViewById(R.id.mainSetup);
        startButton = (TextView) findViewById(R.id.mainStart);
        initWifiButton();
        layoutViews();
        startButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        setupButton.setOnClickListener(this);
        // Attaches the shared SdkManager to this activity before any thread is started.
        controller.attachContext(this);
        if (needsFileCopy) {
            // Wait for the storage permission, then copy the bundled file into the app's external files folder.
            copyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checks every 20 ms. onDestroy clears running and interrupts the thread,
                    // which ends the wait.
                    running = true;
                    while (running) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                        boolean hasPower = hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                        if (hasPower) {
                            break;
                        }
                    }
                    String[] names = {"JL_ACSFC_pk.bfu"};
                    String name = names[0];
                    // getExternalFilesDir returns null when shared storage is unavailable, and
                    // then nothing is copied.
                    File file = getExternalFilesDir(null);
                    if (file == null) {
                        return;
                    }
                    String path = file.getAbsolutePath() + "/" + name;
                    // Any earlier copy is deleted first, so the file at the path comes from the
                    // bundled asset.
                    boolean deleted = FileUtils.deleteFile(path);
                    String message = String.format(java.util.Locale.ENGLISH, "删除:%d  拷贝: %s", deleted ? 1 : 0, path);
                    FileUtils.copyAsset(MainActivity.this, name, path);
                }
            });
            copyThread.start();
        }
        startPollThread();
        File pictureFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // pictureFolder is null while shared storage is unavailable.
        new StringBuilder().append("onCreate  cnnect:").append(pictureFolder);
        // Code 3 is not one of the cases handled in onRequestPermissionsResult. Grants from this
        // dialog are instead picked up by the re-checks in onResume.
        requestPermissions(requiredPermissions, 3, true);
    }

    protected void onDestroy() {
        // Ends the copy thread's wait loop.
        running = false;
        if (copyThread != null) {
            copyThread.interrupt();
            copyThread = null;
        }
        controller.onStart();
        stopPollThread();

        super.onDestroy();
    }

    protected void onPause() {
        // The poll thread is created in onCreate, so it exists before the first onPause.
        pollThread.paused = true;
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first granted entry sets the state for request 1 or 2 and returns. If nothing was
        // granted, the loop falls through to the end.
        for (int index = 0; index < permissions.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            switch (requestCode) {
                case 1:
                    storagePermissionState = 1;
                    break;
                case 2: {
                    locationPermissionState = 1;
                }
                break;
            }
            return;
        }
        new StringBuilder().append("onRequestPermissionsResult: 用户不同意，向用户展示该权限作用 ").append(requestCode);
    }

    protected void onResume() {
        super.onResume();
        pollThread.paused = false;
        setStartButtonText();
        // Passing false only refreshes the state fields; no dialog is shown on resume.
        requestStoragePermission(false);
        requestLocationPermission(false);

    }

    protected void onStart() {
        AppSettings.applySettings(this);
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    private void setStartButtonText() {
        startButton.setText(getString(R.string.start_btn));
    }

    private void startPollThread() {
        // Any existing thread is stopped first, so the null check always passes and only one poll
        // thread ever runs.
        stopPollThread();
        if (pollThread == null) {
            pollThread = new WifiPollThread();
            pollThread.start();
        }
    }

    private void stopPollThread() {
        if (pollThread != null) {
            // Clearing the flag and interrupting ensure the loop ends even while it sleeps.
            pollThread.running = false;
            pollThread.interrupt();
            pollThread = null;
        }
    }

    private void layoutViews() {
        // W is the longer side and H the shorter, so the layout is landscape whatever the current
        // orientation.
        int W = Math.max(MyApplication.screenWidth, MyApplication.screenHeight);
        int H = Math.min(MyApplication.screenWidth, MyApplication.screenHeight);

        wifiBoxHeight = H * 0.12f;
        unit = H * 0.1f;
        wifiTextWidth = 5 * unit;
        margin = H * 0.08f;
        // With H=1080 and W=1920: baseUnit 140 and start width 347.2. The logo is 810 tall at y
        // 108, and the help and setup buttons sit at y 870 and x 86.4 and 312.8. The start button
        // sits at x 1486.4, y 853.6.
        float baseUnit = H * 140 / 1080.0f;
        float bottomButtonWidth = baseUnit * 2.48f;
        float logoHeight = 0.75f * H;
        float iconX = 0;
        float iconY = unit;
        NetUtil.setFrame(iconX, iconY, W, logoHeight, logoView);
        float bottomY = H - baseUnit * 1.5f;
        float helpButtonX = margin;
        float helpButtonY = bottomY;
        float setupButtonX = margin + (margin + baseUnit);
        float setupButtonY = bottomY;
        float startButtonX = W - margin - bottomButtonWidth;
        float startButtonY = H - baseUnit - margin;

        NetUtil.setFrame(helpButtonX, helpButtonY, baseUnit, baseUnit, helpButton);
        NetUtil.setFrame(setupButtonX, setupButtonY, baseUnit, baseUnit, setupButton);
        NetUtil.setFrame(startButtonX, startButtonY, bottomButtonWidth, baseUnit, startButton);
        // The label is 40% of the button height, for example 56 px when H=1080.
        startButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseUnit * 0.4f);
        layoutWifiText(false);
    }
}
