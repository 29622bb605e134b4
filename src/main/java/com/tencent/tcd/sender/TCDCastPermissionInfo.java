package com.tencent.tcd.sender;

import android.content.Intent;

/**
 * 录屏信息
 */
public class TCDCastPermissionInfo {
    /** 录屏授权结果 */
    public int permissionCode;

    /**
     * 录屏数据
     */
    public Intent permissionData;
}
