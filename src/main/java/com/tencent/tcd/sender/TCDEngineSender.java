/*
 * Singleton front end of the sender. init stores the context, starts the JNI bridge and sets
 * mInitFlag; until then most other public methods only log and return early, with 1, 0, null or
 * nothing. Native operations are invoked by name through JniBridge.callNativeWith, and config
 * objects are wrapped in bridge codecs that write their fields in a fixed order. Screen-capture
 * permission is pushed into Xcast before startCast, only while mUsingMirror is set by
 * setAbilityConfig, and before a non-cancel recoveryCast. startStream and stopStream schedule and
 * cancel a discovery job, and startStream schedules it only after the listener bridge has stored
 * the discovery answers.
 */
package com.tencent.tcd.sender;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.avlab.sdk.Xcast;
import com.tencent.avlab.sdk.XcastVariant;
import com.tencent.tcd.AppHolder;
import com.tencent.tcd.codec.AbilityConfigCodec;
import com.tencent.tcd.codec.ChannelConfigCodec;
import com.tencent.tcd.codec.PrivateConfigCodec;
import com.tencent.tcd.bean.TCDAbilityConfig;
import com.tencent.tcd.bean.TCDChannelConfig;
import com.tencent.tcd.bean.TCDPrivateConfig;
import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.JniBridge;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.bridge.CastConfigCodec;
import com.tencent.tcd.sender.bridge.RecoveryInfoCodec;
import com.tencent.tcd.sender.bridge.SenderConfigCodec;
import com.tencent.tcd.sender.bridge.SenderJniService;
import com.tencent.tcd.sender.service.TCDSSDPDiscoveryJobService;

import java.io.IOException;

/**
 * 发送端引擎
 */
public class TCDEngineSender {
    private static final String TAG = "TCDEngineSender";

    /**
     * Fixed job id lets stopStream cancel the same job startStream scheduled, and scheduling again
     * with it replaces any pending job.
     */
    private final int SSDP_JOB_ID = 10001;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static TCDEngineSender mInstance = null;

    private SenderJniService mJniService = new SenderJniService();
    /**
     * Set only when Xcast accepts the permission in setCapturePermission.
     */
    private TCDCastPermissionInfo mPermissionInfo = null;
    /**
     * Set only by init with a non-null context and never cleared; it guards most calls below.
     */
    private boolean mInitFlag = false;
    private JobScheduler mJobScheduler = null;
    /**
     * Defaults to true, so startCast demands capture permission unless setAbilityConfig has turned
     * mirroring off.
     */
    private boolean mUsingMirror = true;

    public static TCDEngineSender getInstance() {
        // The outer check avoids the lock once the instance exists; the inner check, under the
        // lock, stops two racing threads from each creating one.
        if (mInstance == null) {
            synchronized (TCDEngineSender.class) {
                if (mInstance == null) {
                    mInstance = new TCDEngineSender();
                }
            }
        }
        return mInstance;
    }

    private TCDEngineSender() {
    }

    /**
     * 设置录屏信息
     *
     * @param permission 录屏授权信息
     */
    private int setCapturePermission(TCDCastPermissionInfo permission) {
        // All three must hold or 501 is returned without touching Xcast: a non-null info, a
        // non-zero result code and non-null data.
        if (permission != null && permission.permissionCode != 0 && permission.permissionData != null) {
            XcastVariant property = new XcastVariant();
            property.set("auth_result_code", permission.permissionCode);
            property.set("auth_result_data", permission.permissionData);

            // Only the first listed capture device is configured; with a first entry "x" the path
            // becomes "device.screen-capture.x.setting".
            XcastVariant captureDevices = Xcast.getProperty("device.screen-capture");
            if (captureDevices.size() >= 1) {
                int result = Xcast.setProperty(String.format("device.screen-capture.%s.setting", captureDevices.strAt(0)), property);
                Logger.keyPoint().logObject("XCast set capture property result: " + result);
                // Any non-zero Xcast result maps to 502, as does an empty device list below; the
                // Xcast error text is logged only in this branch.
                if (result != 0) {
                    Logger.keyPoint().log("XCast set capture property error message: " + Xcast.errMsg());
                    return 502;
                } else {
                    mPermissionInfo = permission;
                }
            } else {
                Logger.keyPoint().log("XCast capture size(%d) error!", captureDevices.size());
                return 502;
            }
        } else {
            // 未获取到录屏授权
            return 501;
        }
        return 0;
    }

    private void logNotInitialized() {
        Logger.withTag(TAG).log("TCDEngineSender has not initialized");
    }

    /**
     * 初始化Sender
     */
    public void init(final Context context) {
        // A null context leaves the engine uninitialised, so the guarded calls keep logging and
        // returning early.
        if (context == null) return;
        AppHolder.init(context);
        JniBridge.init(context, true);
        mInitFlag = true;
    }

    /**
     * @return 返回SDK版本号
     */
    public String getSDKVersion() {
        return AppHolder.getSdkVersion();
    }

    /**
     * 设置回调
     *
     * @param listener 回调
     */
    public void setListener(TCDSenderListener listener) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        mJniService.setListener(listener);
        // Native code learns only whether the listener is null; the listener object itself is kept
        // by mJniService, whose first setListener call also starts event delivery.
        JniBridge.callNativeWith("setListener", listener == null);
    }

    /**
     * 禁用tcd日志上报
     */
    public void disableLogReport() {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("disableLogReport");
    }

    /**
     * 拉起TCD引擎
     *
     * @param config 配置信息
     */
    public void startTCDEngine(TCDSenderConfig config) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        // Fields go out in codec order corpId, nickname, corpAuth.
        JniBridge.callNativeWith("startTCDEngine", SenderConfigCodec.of(config));
    }

    /**
     * 关闭TCD引擎
     */
    public void stopTCDEngine() {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("stopTCDEngine");
    }

    /**
     * 开始局域网推流能力
     */
    public boolean startStream(Context context) {
        // Both discovery answers must be non-empty. They come from the "dlna" and "googlecast"
        // entries of a user's discoveryInfo in the user-change event, so before such an event this
        // returns false and schedules nothing.
        if (!TextUtils.isEmpty(TCDSSDPDiscoveryJobService.getSsdpResponse()) && !TextUtils.isEmpty(TCDSSDPDiscoveryJobService.getDialResponse())) {
            if (mJobScheduler == null) {
                // The scheduler is fetched once and kept, so stopStream has something to cancel
                // only after a successful startStream.
                mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            }
            JobInfo.Builder builder = new JobInfo.Builder(SSDP_JOB_ID, new ComponentName(context, TCDSSDPDiscoveryJobService.class));
            // The job runs after at least 1 ms, and setPersisted(false) keeps it from surviving a
            // reboot.
            builder.setMinimumLatency(1);
            builder.setPersisted(false);
            mJobScheduler.schedule(builder.build());
            return true;
        }
        return false;
    }

    /**
     * 停止局域网推流能力
     */
    public void stopStream() {
        // Does nothing if startStream never scheduled; exceptions from cancel are ignored.
        if (mJobScheduler != null) {
            try {
                mJobScheduler.cancel(SSDP_JOB_ID);
            } catch (Exception e) {
            }
        }
    }

    /**
     * @param config 投屏配置
     * @return 是否投屏成功
     */
    public int startCast(TCDCastConfig config, TCDCastPermissionInfo permission) {
        // Returns 1 before init, 501 or 502 from setCapturePermission when mirroring needs a
        // permission that is rejected, otherwise 0 once the native request is sent.
        if (!mInitFlag) {
            logNotInitialized();
            return 1;
        }
        // 设置录屏信息
        if (mUsingMirror) {
            int ret = setCapturePermission(permission);
            if (ret != 0) return ret;
        }
        JniBridge.callNativeWith("startCast", CastConfigCodec.of(config));
        return 0;
    }

    /**
     * @param config 投屏配置
     * 对新的配置设备执行播放
     */
    public void addCast(TCDCastConfig config) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        // Unlike startCast, this sets no capture permission and sends only the new receiver's pin.
        JniBridge.callNativeWith("addCast", CastConfigCodec.of(config));
    }

    /**
     * 停止投屏
     */
    public void stopCast() {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("stopCast");
    }

    /**
     * 投屏暂停与恢复
     *
     * @param flag false:投屏恢复 true:投屏暂停
     */
    public void pauseCast(boolean flag) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("pauseCast", flag);
    }

    /**
     * @return 投屏状态
     */
    public int getCastState() {
        if (!mInitFlag) {
            logNotInitialized();
            return 0;
        }
        // 0 is returned both before init and when the native reply can't be read as an int, so
        // callers can't tell those cases from a real state of 0.
        int state = 0;
        MessageCodec.MessageReader reader = JniBridge.callNativeWith("getCastState");
        try {
            state = (int)reader.readValue();
        } catch (Exception e) {
            Logger.log("getCastState e = " + e);
        }
        return state;
    }

    /**
     * 启动投屏恢复
     * 返回启动恢复的错误码
     */
    public int recoveryCast(TCDRecoveryInfo info, TCDCastPermissionInfo permission) {
        if (!mInitFlag) {
            logNotInitialized();
            return 1;
        }
        // Permission is checked only for a non-null info that is not a cancel, so a cancel request
        // reaches native code without one; a non-zero ret (501 or 502) means no native call is
        // made.
        int ret = 0;
        if (info != null && !info.cancel) {
            ret = setCapturePermission(permission);
        }

        if (ret == 0) {
            JniBridge.callNativeWith("recoveryCast", RecoveryInfoCodec.of(info));
        }
        return ret;
    }

    /**
     * 更新鉴权信息
     */
    public void updateAuthInfo(String authInfo) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("updateAuthInfo", authInfo);
    }

    /**
     * 开始探测网络
     */
    public void startCheckNetwork() {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("startCheckNetwork");
    }

    /**
     * 停止探测网络
     */
    public void stopCheckNetwork() {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("stopCheckNetwork");
    }

    /**
     * 设置日志路径
     * @param dir 日志路径
     */
    public void setLogDir(String dir) {
        if (!mInitFlag) {
            logNotInitialized();
            return;
        }
        JniBridge.callNativeWith("setLogDir", dir);
    }

    /**
     * 获取最近一次投屏错误信息
     */
    public String getErrorMsg() {
        if (!mInitFlag) {
            logNotInitialized();
            return null;
        }

        // null both before init and when the native reply can't be cast to String.
        String errMsg = null;
        MessageCodec.MessageReader reader = JniBridge.callNativeWith("getErrorMsg");
        try {
            errMsg = (String)reader.readValue();
        } catch (Exception e) {
            Logger.log("getErrorMsg e = " + e);
        }
        return errMsg;
    }

    /**
     * 设置渠道信息
     */
    public void setAppChannel(TCDChannelConfig config) {
        // setAppChannel, setAbilityConfig and setPrivateConfig skip the init check and forward
        // straight to native code.
        JniBridge.callNativeWith("setAppChannel", ChannelConfigCodec.of(config));
    }

    /**
     * 设置公有云能力
     */
    public void setAbilityConfig(TCDAbilityConfig config) {
        // Stored before the native call so the next startCast uses the new mirror setting; a null
        // config throws here.
        mUsingMirror = config.usingMirror;
        JniBridge.callNativeWith("setAbilityConfig", AbilityConfigCodec.of(config));
    }

    /**
     * 设置私有化网络配置
     */
    public void setPrivateConfig(TCDPrivateConfig config) {
        JniBridge.callNativeWith("setPrivateConfig", PrivateConfigCodec.of(config));
    }
}
