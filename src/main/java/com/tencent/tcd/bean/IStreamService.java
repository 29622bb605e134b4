/*
 * Contract for starting, stopping and restarting a stream service with a Context, tracking an
 * in-streaming flag, naming it and signalling updates.
 */
package com.tencent.tcd.bean;

import android.content.Context;

public interface IStreamService {

    void startStreamService(Context context);

    void stopStreamService(Context context);

    void restartStreamService(Context context);

    void setInStreaming(boolean state);

    boolean isInStreaming();

    void setServiceName(String name);

    void notifyUpdate();
}
