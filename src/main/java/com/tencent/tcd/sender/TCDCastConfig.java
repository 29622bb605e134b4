package com.tencent.tcd.sender;

/**
 * 投屏配置
 */
public class TCDCastConfig {
    /**
     * 接收端PIN码
     */
    public String pin;
}
