/*
 * Sends a named call with encoded arguments into native code through callJniFunc and decodes the
 * reply. invokeCpp returns null when the reply lacks the marker byte or an IOException occurs.
 */
package com.tencent.tcd.jni;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * * Java调用C++实现方法管理类
 */
class JCallCppMgr {
    static MessageCodec.MessageReader invokeCpp(String funcName, MessageCodec.MessageWriter param) {
        try {
            byte[] paramBytes;
            // A null param sends the shared empty payload; otherwise the writer is finished, which
            // appends its entry count.
            if (param == null) {
                paramBytes = MessageCodec.getEmptyPayload();
            } else {
                paramBytes = param.finish();
            }
            Log.i("JCallCppMgr", "Java call c++ function: " + funcName);
            byte[] resultBytes = callJniFunc(funcName, paramBytes);
            return MessageCodec.decode(resultBytes);
        } catch (IOException e) {
            Log.e("JCallCppMgr", "Java call c++ function error: ", e);
            e.printStackTrace();
        }
        return null;
    }

    static native void init(Context context);
    static native byte[] callJniFunc(String funcName, byte[] param);
}
