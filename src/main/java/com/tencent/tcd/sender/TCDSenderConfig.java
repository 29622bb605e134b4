package com.tencent.tcd.sender;

/**
 * @brief 投屏引导引擎配置
 */
public class TCDSenderConfig {
    /**
    * 企业id
    */
    public String   corpId;
    /**
     * 权限校验串
     */
    public String   corpAuth;
    /**
     * 昵称
     */
    public String   nickname;
}
