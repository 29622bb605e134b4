/*
 * Reads the device's current network state through Android system services and java.net
 * interfaces. getNetworkType sorts the active connection into ethernet, wifi or a mobile
 * generation, and getNetworkName turns that into a short label. The Wi-Fi getters read SSID and
 * BSSID. getLocalIp chains getLocalInterface and getIpv4Address to find an IPv4 address. No state
 * is kept; each call queries the system again.
 */
package com.tencent.tcd.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    public enum NetworkType {
        NETWORK_ETHERNET,   // 以太网
        NETWORK_WIFI,       // wifi
        NETWORK_4G,         // 移动4G联网
        NETWORK_3G,         // 移动3G联网
        NETWORK_2G,         // 移动2G联网
        NETWORK_UNKNOWN,    // 未知网络
    }

    /**
     * 获取当前活动的网络信息
     */
    @SuppressLint("MissingPermission")
    private static NetworkInfo getActiveNetwork(Context context) {
        // Returns null when the service is missing or no network is active; getNetworkType treats
        // both as unknown.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return null;
        }
        return connManager.getActiveNetworkInfo();
    }

    /**
     * 获取当前的联网类型
     */
    public static NetworkType getNetworkType(Context context) {
        // A missing or unavailable network, and any transport other than wifi, ethernet or mobile,
        // gives NETWORK_UNKNOWN.
        NetworkType networkType = NetworkType.NETWORK_UNKNOWN;
        NetworkInfo network = getActiveNetwork(context);
        if (network == null || !network.isAvailable()) {
            networkType = NetworkType.NETWORK_UNKNOWN;
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.NETWORK_WIFI;
        } else if (network.getType() == ConnectivityManager.TYPE_ETHERNET) {
            networkType = NetworkType.NETWORK_ETHERNET;
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = network.getSubtype();
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    networkType = NetworkType.NETWORK_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    networkType = NetworkType.NETWORK_3G;
                    break;
                // IWLAN, mobile service carried over Wi-Fi, is counted with LTE as 4G.
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    networkType = NetworkType.NETWORK_4G;
                    break;
                default:
                    // Subtype codes not listed fall back to the subtype name. Only these three
                    // names, matched ignoring case, count as 3G; a 5G NR subtype, for example,
                    // ends up NETWORK_UNKNOWN.
                    String subTypeName = network.getSubtypeName();
                    if (subTypeName.equalsIgnoreCase("TD-SCDMA") ||
                            subTypeName.equalsIgnoreCase("WCDMA") ||
                            subTypeName.equalsIgnoreCase("CDMA2000")) {
                        networkType = NetworkType.NETWORK_3G;
                    } else {
                        networkType = NetworkType.NETWORK_UNKNOWN;
                    }
                    break;
            }
        } else {
            networkType = NetworkType.NETWORK_UNKNOWN;
        }
        return networkType;
    }

    @SuppressLint("MissingPermission")
    public static String getWifiSsid(Context context) {
        // Only API 27 (O_MR1) fits the outer range. There the SSID comes from the active network's
        // extra info, and any other outcome in that branch gives "Unknown". All other API levels
        // read WifiManager's connection info. Quotes are stripped, so "\"home\"" becomes "home".
        // An exception inside, such as from null network info, also returns "Unknown".
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion > Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    assert cm != null;
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni.isConnected()) {
                        if (ni.getExtraInfo() != null) {
                            return ni.getExtraInfo().replace("\"", "");
                        }
                    }

                }
                return "Unknown";

            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                assert wifiManager != null;
                return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiBssid(Context context) {
        // Returns "" for a null context or any failure; otherwise it returns whatever
        // WifiInfo.getBSSID gives. The Wi-Fi service is taken from the application context.
        String wifiBssid = "";
        if (context == null){
            return wifiBssid;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getBSSID();
        } catch (Throwable t) {
            // ignore
        }

        return wifiBssid;
    }


    /**
     * NETWORK_UNKNOWN keeps the default "unknown"; ethernet is labelled "wired".
     */
    public static String getNetworkName(Context context) {
        String name = "unknown";
        NetworkType networkType = getNetworkType(context);
        switch (networkType) {
            case NETWORK_UNKNOWN:
                break;
            case NETWORK_WIFI:
                name = "wifi";
                break;
            case NETWORK_4G:
                name = "4G";
                break;
            case NETWORK_3G:
                name = "3G";
                break;
            case NETWORK_2G:
                name = "2G";
                break;
            case NETWORK_ETHERNET:
                name = "wired";
                break;
        }
        return name;
    }

    /**
     * Returns the first interface, in enumeration order, holding any address that is neither
     * loopback nor link-local. That address may be IPv6, so the chosen interface can lack an IPv4
     * address. Returns null on SocketException or when no interface qualifies.
     */
    public static NetworkInterface getLocalInterface() {
        final Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }
        while (interfaces.hasMoreElements()) {
            final NetworkInterface intf = interfaces.nextElement();
            final Enumeration<InetAddress> addresses = intf.getInetAddresses();
            while (addresses.hasMoreElements()) {
                final InetAddress inetAddress = addresses.nextElement();
                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                    return intf;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address of intf, or null; intf must be non-null.
     */
    public static InetAddress getIpv4Address(NetworkInterface intf) {
        final Enumeration<InetAddress> addresses = intf.getInetAddresses();
        while (addresses.hasMoreElements()) {
            final InetAddress addr = addresses.nextElement();
            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                return addr;
            }
        }
        return null;
    }

    public static String getLocalIp() {
        String hostAddress = "";
        NetworkInterface networkInterface = getLocalInterface();
        if (networkInterface != null) {
            InetAddress inetAddress = getIpv4Address(networkInterface);
            if (inetAddress != null) {
                hostAddress = inetAddress.getHostAddress();
            }
        }
        return hostAddress;
    }
}
