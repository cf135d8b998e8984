/*
 * Controls a native web server on port 8080 and advertises it through NsdHelper. startServer stops
 * and unregisters a running server before starting again, and registers the service only if the
 * native side then reports it running. release also stops NSD discovery. The Wi-Fi helpers supply
 * the address used in the service name.
 */
package com.peldavo.nplayer.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WebServer
{
    private native void start();
    private native void stop();
    public native boolean isStarting();

    private NsdHelper mNsdHelper;
    private Context context;

    public WebServer(Context context)
    {
        this.context = context;
        mNsdHelper = NsdHelper.getInst(context);
    }

    public void startServer()
    {
        if (isStarting()) {
            stop();
            mNsdHelper.tearDown();
        }

        start();

        if (isStarting()) {
            mNsdHelper.registerService("nPlayer : " + getWifiIpAddress() + ":8080", 8080);
        }
    }

    public void stopServer()
    {
        if (isStarting()) {
            stop();
            mNsdHelper.tearDown();
        }
    }

    public void release()
    {
        stopServer();

        mNsdHelper.stopDiscovery();
    }
    public boolean isWifiConnect()
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiManager.isWifiEnabled() == false) {
            return false; // Wi-Fi adapter is OFF
        }

        // WifiInfo reports 0 when no address is assigned, so connected means the adapter is on and
        // the address is nonzero.
        if (wifiInfo.getIpAddress() == 0) {
            return false;
        }

        return true;
    }

    public String getWifiIpAddress() {

        if (!isWifiConnect()) {
            return null;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        if (wifiManager.isWifiEnabled() == false) {
            return null; // Wi-Fi adapter is OFF
        }

        if (wifiInfo.getIpAddress()==0) {
            return null;
        }

        long ipAddress = wifiInfo.getIpAddress();

        // The int holds the address with the first octet in its lowest byte, e.g. 0x0501A8C0 gives
        // 192.168.1.5.
        return String.format("%d.%d.%d.%d", (ipAddress & 0xFF), (ipAddress >> 8 & 0xFF), (ipAddress >> 16 & 0xFF), (ipAddress >> 24 & 0xFF));
    }
}
