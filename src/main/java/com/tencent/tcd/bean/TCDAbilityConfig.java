/*
 * Holds one ability switch, usingMirror, which starts as true.
 */
package com.tencent.tcd.bean;

/**
 * 能力相关配置
 */
public class TCDAbilityConfig {
    public boolean usingMirror = true;
}
