/*
 * Plain holder of device hardware, OS and network strings; gpu starts as an empty string, every
 * other field as null.
 */
package com.tencent.tcd.bean;

public class DeviceInfo {
    public String mac;
    public String androidId;
    public String cpu;
    public String ram;
    public String rom;
    public String osVersion;
    public String res;
    public String model;
    public String gpu = "";
    public String wfSSID;
    public String wfMac;
    public String wiredMac;
    public String netType;
}
