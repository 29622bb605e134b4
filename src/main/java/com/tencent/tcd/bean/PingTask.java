/*
 * Holds one URL's ping tally; toString gives url, description, then successTime/totalPingTime,
 * such as 3/5.
 */
package com.tencent.tcd.bean;

public class PingTask {
    public String url;
    public int totalPingTime;
    public int successTime;
    public String description;

    @Override
    public String toString() {
        return url + " " + description + "   " + successTime + "/" + totalPingTime;
    }
}
