/*
 * Holds a single url string, null until assigned.
 */
package com.tencent.tcd.bean;

public class TCDPrivateConfig {
    public String url;
}
