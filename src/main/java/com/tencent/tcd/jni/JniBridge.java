/*
 * Links Java and native code. init loads the native libraries once and stores the app context.
 * registerFunction adds a Java handler to the shared dispatch table, and callNative or
 * callNativeWith encode arguments and call into native code. Handlers extend NativeFunction to run
 * on the dispatching thread, or MainThreadFunction to be posted to the main looper with their
 * reply dropped.
 */
package com.tencent.tcd.jni;

import android.content.Context;

import java.io.IOException;

public class JniBridge {
    private static boolean initialized = false;
    private static Context appContext;

    /**
     * Only the first call has any effect; later calls are ignored, even with a different isMirror.
     * The first library is loaded before JCallCppMgr.init because that native method has to bind
     * to a loaded library.
     */
    public static void init(Context context, boolean isMirror) {
        if (!initialized) {
            String jniLib = "tcd_receiver";
            if (isMirror) {
                jniLib = "tcd_sender";
            }
            System.loadLibrary(jniLib);
            JniBridge.appContext = context;

            JCallCppMgr.init(JniBridge.appContext);
            System.loadLibrary("xcast");

            initialized = true;
        }
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return appContext;
    }

    public static abstract class NativeFunction{
        public abstract MessageCodec.MessageWriter invoke(MessageCodec.MessageReader param);
        public boolean runsOnMainThread(){ return false; }
    }

    public static MessageCodec.MessageReader callNative(String funcName, MessageCodec.MessageWriter param) {
        return JCallCppMgr.invokeCpp(funcName, param);
    }

    /**
     * Encodes each argument by its boxed type and silently skips nulls and any other type, so
     * callNativeWith(f, 1, 'c', "a") sends only the int and the string.
     */
    public static MessageCodec.MessageReader callNativeWith(String funcName, Object... params) {
        try {
            MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
            for (Object param : params) {
                if (param instanceof Boolean) {
                    writer.writeBoolean((Boolean) param);
                } else if (param instanceof Byte) {
                    writer.writeByte((Byte) param);
                } else if (param instanceof Short) {
                    writer.writeShort((Short) param);
                } else if (param instanceof Integer) {
                    writer.writeInt((Integer) param);
                } else if (param instanceof Long) {
                    writer.writeLong((Long) param);
                } else if (param instanceof Float) {
                    writer.writeFloat((Float) param);
                }  else if (param instanceof Double) {
                    writer.writeDouble((Double) param);
                } else if (param instanceof String) {
                    writer.writeString((String) param);
                } else if (param instanceof MessageCodec.MessageWritable) {
                    writer.writeObject((MessageCodec.MessageWritable) param);
                }
            }
            return callNative(funcName, writer);
        } catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }

    public static void registerFunction(String funcName, NativeFunction function) {
        CCallJavaMgr.add(funcName, function);
    }

    public static abstract class MainThreadFunction extends NativeFunction{
        @Override
        public boolean runsOnMainThread() {
            return true;
        }
    }
}
