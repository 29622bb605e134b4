/*
 * Registers Java handlers that CCallJavaMgr dispatches by name: a config file path, directory
 * paths by type, an installed-package check, a toast, and posting native work onto the main
 * thread. start must run first, because it creates the main-looper handler that runOnUIThread
 * posts through and then calls registerFunctions. registerFunctions lets the subclass register its
 * own functions in onInit before the base ones. Each handler decodes its arguments from a
 * MessageReader and replies with a MessageWriter, or with null for an empty reply. getDeviceInfo
 * encodes one DeviceInfo field chosen by a numeric type.
 */
package com.tencent.tcd.jni;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.tcd.AppHolder;
import com.tencent.tcd.device.Logger;
import com.tencent.tcd.device.StoragePaths;

import java.io.IOException;

public abstract class BaseJ2CppService {
    /**
     * Main-looper handler created in start; it is null until then, and runOnUIThread depends on
     * it.
     */
    Handler handler;

    protected BaseJ2CppService() {

    }

    public void start() {
        handler = new Handler(Looper.getMainLooper());
        registerFunctions();
    }

    protected abstract void onInit();

    /**
     * onInit runs first, and the registry keeps the first handler for each name, so a subclass
     * that registers one of the names below in onInit overrides the base version.
     */
    protected void registerFunctions() {
        onInit();

        // Replies with the config file path as one string; a failure to build the writer gives a
        // null reply, which CCallJavaMgr.call turns into the empty payload.
        JniBridge.registerFunction("GetXCastConfig", new JniBridge.NativeFunction() {

            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                MessageCodec.MessageWriter writer;
                try {
                    writer = new MessageCodec.MessageWriter();
                    writer.writeString(StoragePaths.getConfigFile(JniBridge.getContext()));
                    return writer;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Takes one long argument and passes it back to native runMainLooper from a Runnable
        // posted to the main thread; the reply is null at once, without waiting for the post to
        // run.
        JniBridge.registerFunction("runOnUIThread", new JniBridge.NativeFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                try {
                    // readObject returns a boxed value, so this cast works only when the first
                    // entry carries the long tag; an int entry raises ClassCastException, and a
                    // message with no entries gives null and a NullPointerException.
                    final long cRunnable = (long)reader.readObject();
                    // The writer is built here and finished later, on the main thread, by
                    // callNative.
                    final MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
                    writer.writeLong(cRunnable);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JniBridge.callNative("runMainLooper", writer);
                        }
                    });
                } catch (IOException e) {
                    Logger.withTag("BaseJ2CppService").log("runOnUIThread exception: ", e);
                    e.printStackTrace();
                }
                return null;
            }
        });

        JniBridge.registerFunction("GetDirByType", new JniBridge.NativeFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                try {
                    // Any value outside 0 to 3, such as 7 or -1, reaches the default and falls
                    // through to the wmp path below, so every readable request gets a path.
                    final int dirType = (int)reader.readObject();
                    MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();

                    // Each known type replies with exactly one string and returns at once.
                    switch (dirType) {
                        case 0: // log_dir
                            writer.writeString(StoragePaths.getLogDir(AppHolder.getAppContext()));
                            return writer;

                        case 1: // 临时文件路径
                            writer.writeString(StoragePaths.getTempDir());
                            return writer;

                        case 2: // app sandbox 的 file 路径
                            writer.writeString(StoragePaths.getFilesPath(AppHolder.getAppContext()));
                            return writer;

                        case 3:
                            writer.writeString(StoragePaths.getDatabasePath(AppHolder.getAppContext()));
                            return writer;

                        default:
                            break;
                    }
                    // 未定义的DIR_TYPE也返回有效路径
                    writer.writeString(StoragePaths.getDirPath(AppHolder.getAppContext(), "wmp"));
                    return writer;

                } catch (IOException e) {
                    Logger.withTag("BaseJ2CppService").log("[dir] GetDirByType exception: ", e);
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Replies with int 1 when the named package is installed; an empty or missing name gives a
        // null reply.
        JniBridge.registerFunction("isPackageNameExist", new JniBridge.NativeFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                try {
                    final String packageName = (String) reader.readObject();
                    if (TextUtils.isEmpty(packageName)) {
                        Logger.withTag("BaseJ2CppService").logObject("params packageName is null");
                        return null;
                    }

                    PackageManager pm = AppHolder.getAppContext().getPackageManager();
                    // For a package that is not installed, getPackageInfo throws
                    // NameNotFoundException, which the catch below turns into a null reply.
                    PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();

                    if (pi == null) {
                        Logger.withTag("BaseJ2CppService").logObject("packageName:" + packageName + " is not exist");
                        writer.writeInt(0);
                        return writer;
                    }
                    writer.writeInt(1);
                    Logger.withTag("BaseJ2CppService").logObject("packageName:" + packageName + " is exist");
                    return writer;
                } catch (IOException e) {
                    Logger.withTag("BaseJ2CppService").log("isPackageNameExist exception: ", e.toString());
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.withTag("BaseJ2CppService").log("isPackageNameExist exception: ", e.toString());
                    e.printStackTrace();
                }
                return null;
            }
        });

        // As a MainThreadFunction this is posted to the main looper, where Toast is shown, and its
        // return value is discarded.
        JniBridge.registerFunction("showToast", new JniBridge.MainThreadFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                try {
                    final String msg = (String) reader.readObject();
                    Toast.makeText(JniBridge.getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) {
                    // RuntimeExceptions pass through; the Exception branch is still reached
                    // because readObject rethrows checked IOExceptions, such as EOFException,
                    // without declaring them.
                    throw e;
                } catch (Exception e) {
                    // 只处理读取参数时的IO异常
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Encodes one DeviceInfo value chosen by nInfoType as a single string entry, read fresh from
     * AppHolder on each call; returns null if an IOException occurs.
     */
    protected MessageCodec.MessageWriter getDeviceInfo(int nInfoType) {
        try {
            // A null field makes writeString throw NullPointerException, which is not caught here.
            MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
            switch (nInfoType) {
                case 0: // model
                    writer.writeString(AppHolder.getDeviceInfo().model);
                    break;
                case 1: // os version
                    writer.writeString(AppHolder.getDeviceInfo().osVersion);
                    break;
                // Type 2 replies with the fixed text unknown.
                case 2:
                    writer.writeString("unknown");
                    break;
                case 3: // gpu
                    writer.writeString(AppHolder.getDeviceInfo().gpu);
                    break;
                case 4: // cpu
                    writer.writeString(AppHolder.getDeviceInfo().cpu);
                    break;
                case 5: // net_type
                    writer.writeString(AppHolder.getDeviceInfo().netType);
                    break;
                case 6: // mac address
                    writer.writeString(AppHolder.getDeviceInfo().mac);
                    break;
                case 7: // wifi ssid
                    writer.writeString(AppHolder.getDeviceInfo().wfSSID);
                    break;
                case 8: // wifi mac
                    writer.writeString(AppHolder.getDeviceInfo().wfMac);
                    break;
                case 9: //以太网的macaddr地址
                    writer.writeString(AppHolder.getDeviceInfo().wiredMac);
                    break;
                case 10: // ram
                    writer.writeString(AppHolder.getDeviceInfo().ram);
                    break;
                case 11: // 唯一标识：android_id + 去掉"."的包名
                    // For example, the package com.example.app becomes comexampleapp before it is
                    // appended.
                    String packageName = AppHolder.getAppContext().getPackageName().replace(".", "");
                    String info = AppHolder.getDeviceInfo().androidId + packageName;
                    // Keeps the first 255 characters, so a 300-character id loses its last 45.
                    if(info.length() > 255){
                        info = info.substring(0, 255);
                    }

                    writer.writeString(info);
                    break;
                // Unlisted types put the number into the reply text, so 42 gives unknown(42).
                default:
                    writer.writeString("unknown(" + nInfoType + ")");
                    break;
            }
            return writer;
        } catch (IOException e) {
            Logger.withTag("BaseJ2CppService").log("[device] getDeviceInfo exception: ", e);
            e.printStackTrace();
        }

        return null;
    }
}
