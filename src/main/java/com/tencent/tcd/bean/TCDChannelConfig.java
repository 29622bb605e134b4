/*
 * Holds one channel number, channelId, which starts at 1.
 */
package com.tencent.tcd.bean;

public class TCDChannelConfig {
    public int channelId = 1;
}
