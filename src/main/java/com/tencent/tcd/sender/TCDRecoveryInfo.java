/*
 * Receiver identity and exit state carried by recoveryCast and recovery events.
 */
package com.tencent.tcd.sender;

/**
 * 恢复信息
 */
public class TCDRecoveryInfo {
    public String  receiverTcdUId;
    public String receiverNickname;
    public long lastExitTime;
    public boolean receiverInRoom = true;
    public boolean cancel;
}
