/*
 * Keeps a process-wide table of handlers by name and dispatches encoded calls through it. call
 * decodes the parameter bytes, runs the matching handler, and encodes its reply. Handlers flagged
 * for the main thread are posted to the main looper instead, and the caller gets the empty payload
 * at once. An unknown name or any exception also yields the empty payload rather than an
 * exception.
 */
package com.tencent.tcd.jni;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * * C++调用Java实现方法管理类
 */
class CCallJavaMgr {
    private static final String TAG = "CCallJavaMgr";

    /**
     * Shared main-looper handler, created when the class loads, used for MainThreadFunction
     * handlers.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so registrations from every BaseJ2CppService and EventBase land in one table.
     */
    private static CppCallRegistry cppCallMgr = CppCallRegistry.create();


    /**
     * An existing handler under the same name is kept; to replace it, remove it first.
     */
    static void add(String function, JniBridge.NativeFunction handler){
        cppCallMgr.register(function, handler);
    }

    static void remove(String function) {
        cppCallMgr.unregister(function);
    }

    /**
     * Returns the handler's finished reply bytes, or the shared empty payload when the name is
     * unregistered, the handler returns null, the handler is posted to the main thread, or
     * anything throws.
     */
    private static byte[] call(final String function, byte[] paramsByte) {
        try {
            if (!cppCallMgr.handlers.containsKey(function)) {
                Log.w(TAG, "need add [" + function + "] cppCall function.");
            } else {
                final JniBridge.NativeFunction listener = cppCallMgr.handlers.get(function);
                // decode yields null when paramsByte is null or lacks the leading marker byte, and
                // the handler then receives that null reader.
                final MessageCodec.MessageReader reader = MessageCodec.decode(paramsByte);
                if (!listener.runsOnMainThread()) {
                    final MessageCodec.MessageWriter writer =  listener.invoke(reader);
                    if (writer != null) {
                        return writer.finish();
                    } else {
                        return MessageCodec.getEmptyPayload();
                    }
                } else {
                    // The main-thread handler's reply is discarded; the caller sees only the empty
                    // payload returned below, usually before the handler has run.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.invoke(reader);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so that no exception from a handler or the decoder leaves this
            // method.
            e.printStackTrace();
            return MessageCodec.getEmptyPayload();
        }
        return MessageCodec.getEmptyPayload();
    }

    private static class CppCallRegistry {
        // Native threads look handlers up while the app registers them on its own thread.
        private ConcurrentHashMap<String, JniBridge.NativeFunction> handlers = new ConcurrentHashMap<>();

        static CppCallRegistry create() {
            return new CppCallRegistry();
        }

        /**
         * Duplicate names are ignored, so the first handler registered under a name wins.
         */
        void register(String function, JniBridge.NativeFunction handler) {
            if (handlers.containsKey(function)) {
                return;
            }
            // ConcurrentHashMap rejects null values, so a null handler makes put throw
            // NullPointerException.
            handlers.put(function, handler);
        }

        void unregister(String function) {
            handlers.remove(function);
        }
    }
}
