/*
 * Uses Android's ConnectivityManager and WifiManager to read the current Wi-Fi SSID, join a
 * network from an SSID and passphrase, and test whether the device is connected to a given SSID.
 * getCurrentSsid caches its result in the ssid field, while the other two methods keep no state.
 */
package com.obleto.homeautomation.supportClasses;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

public class WifiConnection{
    /**
     * The last SSID read by getCurrentSsid. It stays null until a connected network with a
     * non-empty SSID is seen, and it is not cleared when Wi-Fi drops, so a later call can return
     * the old name.
     */
    private String ssid;

    public String getCurrentSsid(@NonNull Context context) {


        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connManager != null) {
            networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null ;
            if (wifiManager != null){
                wifiInfo = wifiManager.getConnectionInfo();
            }
            if(wifiInfo !=null){
                if(!TextUtils.isEmpty(wifiInfo.getSSID())){
                    // Android reports the SSID in double quotes, so "Home" with quotes becomes
                    // Home.
                    ssid = wifiInfo.getSSID().replace("SSID: ","").replaceAll("\"","");
                }
            }

            Log.d("ssidFromWifi", ssid);
        }

        return ssid;
    }

    public boolean connectToWifi(@NonNull Context context, String ssidV, String wifiPassword) {
        boolean wifiSet = false;

            try {
                final WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration wants a text SSID and passphrase in quotes, so MyNet becomes
                // "MyNet".
                conf.SSID = String.format("\"%s\"", ssidV);
                conf.preSharedKey = String.format("\"%s\"", wifiPassword);

                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager !=null){
                    int netId = wifiManager.addNetwork(conf);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }
                // Blocks the calling thread for 3000 ms, after which wifiSet is true whether or
                // not the link came up.
                Thread.sleep(3000);
                wifiSet = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        return  wifiSet;
    }

    public  boolean checkWifi(@NonNull Context context, String ssid) {

        boolean isSameSSID = false;
            WifiManager wManager = (WifiManager)context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            WifiInfo wInfo = wManager.getConnectionInfo();
            NetworkInfo.DetailedState connection = WifiInfo.getDetailedStateOf(wInfo.getSupplicantState());
            if (connection == NetworkInfo.DetailedState.CONNECTED) {
                // The raw getSSID value is usually quoted, so the argument needs the quotes to
                // match; getCurrentSsid's stripped form will not match.
                if(wInfo.getSSID().equals(ssid)){
                    isSameSSID = true;
                }
            }

            return isSameSSID;

    }

}
