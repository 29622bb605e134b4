/*
 * Stand-in for the media engine's Xcast property interface (the native xcast library, which can't
 * be had here). It has one screen-capture device. The device takes a setting whose
 * auth_result_code is Activity.RESULT_OK (-1), as a MediaProjection needs, and refuses others.
 */
package com.tencent.avlab.sdk;

import java.util.HashMap;
import java.util.Map;

public class Xcast {
    private static final String CAPTURE = "device.screen-capture";
    private static final int RESULT_OK = -1;
    private static final String[] captureDevices = {"screen"};
    private static final Map<String, XcastVariant> settings = new HashMap<>();
    private static String errMsg = "";

    public static synchronized XcastVariant getProperty(String name) {
        XcastVariant result = new XcastVariant();
        if (CAPTURE.equals(name)) {
            for (String device : captureDevices) {
                result.set(device, device);
            }
        } else if (settings.containsKey(name)) {
            return settings.get(name);
        }
        return result;
    }

    public static synchronized int setProperty(String name, XcastVariant value) {
        for (String device : captureDevices) {
            if (name.equals(CAPTURE + "." + device + ".setting")) {
                Object code = value.get("auth_result_code");
                if (!Integer.valueOf(RESULT_OK).equals(code) || value.get("auth_result_data") == null) {
                    errMsg = "screen capture refused: auth_result_code " + code;
                    return -2;
                }
                settings.put(name, value);
                errMsg = "";
                return 0;
            }
        }
        errMsg = "no such property: " + name;
        return -1;
    }

    public static synchronized String errMsg() {
        return errMsg;
    }
}
