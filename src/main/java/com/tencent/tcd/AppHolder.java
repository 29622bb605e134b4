package com.tencent.tcd;

import android.content.Context;

import com.tencent.tcd.bean.DeviceInfo;
import com.tencent.tcd.device.NetworkUtil;
import com.tencent.tcd.device.XcastConfig;

/**
 * Keeps the application context and the device facts gathered once by init, for the services the
 * native engine calls back.
 */
public class AppHolder {
    private static Context appContext;
    private static final DeviceInfo deviceInfo = new DeviceInfo();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        deviceInfo.model = com.tencent.tcd.device.DeviceInfo.getDeviceModel();
        deviceInfo.osVersion = com.tencent.tcd.device.DeviceInfo.getOsVersion();
        deviceInfo.cpu = com.tencent.tcd.device.DeviceInfo.getCpuModel();
        deviceInfo.ram = com.tencent.tcd.device.DeviceInfo.getTotalMemory();
        deviceInfo.rom = com.tencent.tcd.device.DeviceInfo.getTotalStorage();
        deviceInfo.res = com.tencent.tcd.device.DeviceInfo.getScreenResolution(appContext);
        deviceInfo.androidId = com.tencent.tcd.device.DeviceInfo.getAndroidId(appContext);
        deviceInfo.mac = com.tencent.tcd.device.DeviceInfo.getWlanMac();
        deviceInfo.wiredMac = com.tencent.tcd.device.DeviceInfo.getEthMac();
        deviceInfo.wfSSID = NetworkUtil.getWifiSsid(appContext);
        deviceInfo.wfMac = NetworkUtil.getWifiBssid(appContext);
        deviceInfo.netType = NetworkUtil.getNetworkName(appContext);
        // The GL probe answers on its own thread; gpu keeps its "" default until then.
        com.tencent.tcd.device.DeviceInfo.fetchGlInfo(new com.tencent.tcd.device.DeviceInfo.InfoCallback() {
            @Override
            public void onInfoReady(String info) {
                deviceInfo.gpu = info;
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static String getSdkVersion() {
        return XcastConfig.getVersion();
    }
}
