/*
 * Keeps a signal-strength icon in step with WiFi broadcasts. RSSI changes set the icon's drawable
 * level from the current connection, while a disconnect or WiFi turning off sets it to 0.
 * signalIcon and the static appContext must both be assigned before broadcasts arrive, because
 * onReceive uses them directly.
 */
package com.renberio.camtechfpv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

public class WifiStateReceiver extends BroadcastReceiver {

    public ImageView signalIcon;

    public static Context appContext;

    /**
     * 获取当前wifi信号强度 0-4
     */
    public int getSignalLevel(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An IP address of 0 is taken as no connection and gives level 0; otherwise the RSSI is
        // bucketed into levels 0 to 4.
        int ip = wifiInfo.getIpAddress();

        if (ip != 0) {
            //获取信号强度，一共分五档  0-4
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } else {
            return 0;
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println(intent.getAction());

        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            //信号强度改变
            int level = getSignalLevel(appContext);
            signalIcon.setImageLevel(level);

        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            //wifi断开
            if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                signalIcon.setImageLevel(0);//无信号
            }
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

            //wifi关闭
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED) == WifiManager.WIFI_STATE_DISABLED) {
                signalIcon.setImageLevel(0);//无信号
            }
        }
    }
}
