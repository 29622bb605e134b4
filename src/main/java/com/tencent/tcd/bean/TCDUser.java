/*
 * User record of corp id, nickname, id, numeric role and discovery info; toString prints every
 * field, quoting each string one.
 */
package com.tencent.tcd.bean;

public class TCDUser {
    public String corpId;
    public String nickName;
    public String tcdUId;
    public int role;
    public String discoveryInfo;

    @Override
    public String toString() {
        return "TCDUser{" +
                "corpId='" + corpId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", tcdUId='" + tcdUId + '\'' +
                ", role=" + role +
                ", discoveryInfo='" + discoveryInfo + '\'' +
                '}';
    }
}
