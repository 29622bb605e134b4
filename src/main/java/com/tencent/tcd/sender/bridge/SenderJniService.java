/*
 * Connects the sender to the JNI layer: setListener creates the event bridge on first use and
 * starts the service, and registerFunctions lets native code call getDeviceInfo.
 */
package com.tencent.tcd.sender.bridge;

import com.tencent.tcd.jni.BaseJ2CppService;
import com.tencent.tcd.jni.JniBridge;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDSenderListener;

import java.io.IOException;

public class SenderJniService extends BaseJ2CppService {
    @Override
    protected void onInit() {
        // nothing to init right now
    }

    private SenderEventBridge eventHandler = null;

    public void setListener(TCDSenderListener listener) {
        // Only the first call registers events and calls start; later calls, including ones with
        // null, just swap the listener.
        if (eventHandler == null) {
            eventHandler = new SenderEventBridge();
            eventHandler.registerEvents();
            start();
        }
        eventHandler.setListener(listener);
    }

    @Override
    protected void registerFunctions() {
        super.registerFunctions();

        JniBridge.registerFunction("getDeviceInfo", new JniBridge.NativeFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                // Returns null to native code if reading the int device type or getDeviceInfo
                // throws; the exception is only printed.
                MessageCodec.MessageWriter out = null;
                try {
                    int deviceType = (int)reader.readValue();
                    out = getDeviceInfo(deviceType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return out;
            }
        });
    }
}
