package com.tencent.tcd.sender;

import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.bean.TCDUser;

import java.util.List;

/**
 * 发送端引擎回调
 */
public interface TCDSenderListener {

    /**
     * 引擎启动回调
     *
     * @param code    错误码
     * @param senderInfo 发送者信息
     */
    void onEngineStarted(int code, TCDUser senderInfo);

    /**
     * 用户列表发生变化
     *
     * @param users 用户列表
     */
    void onUserChanged(int opt, List<TCDUser> users, List<TCDUser> changedUsers);

    /**
     * 网络状态变化
     *
     * @param isOnline 是否连上网
     */
    void onNetStateChanged(boolean isOnline);

    /**
     * 投屏停止回调
     *
     * @param code 错误码
     */
    void onCastStopped(int code);

    /**
     * 鉴权信息过期通知
     */
    void onAuthInfoExpired();
    /**
     * Receives the string decoded for event 4101. Every callback in this interface is invoked by
     * SenderEventBridge only while a listener is set. Its arguments are read in the order the
     * native side wrote them.
     */
    void onTipsUpdated(String tips);

    /**
     * 网络探测进度
     * @param current 当前任务
     * @param finished 已完成任务
     * @param total 探测任务总数
     */
    void onNetworkCheckProgress(String current, String serviceName, int finished, int total);

    /**
     * 网络探测完成
     * @param vip_lines 探测结果
     */
    void onNetworkCheckFinished(List<PingTask> vip_lines);

    /**
     * 投屏开启消息
     */
    void onCastStarted(int code);

    /**
     * 新设备投屏开启
     * @param config 设备信息
     */
    void onCastAdded(int code, TCDCastConfig config);

    /**
     * 投屏状态发生变化
     * @param state  当前状态
     */
    void onCastStateChanged(int state, int code);

    /**
     * 推流恢复消息
     */
    void onRecoveryNotify(TCDRecoveryInfo info);
    /**
     * 推流恢复完成消息
     */
    void onRecoveryCompleted(int code, TCDRecoveryInfo info);

    /**
     * 被踢下线通知
     */
    void onKickOut();
}
