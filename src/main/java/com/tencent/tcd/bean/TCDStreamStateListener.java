/*
 * Callback contract with one no-argument start hook and one no-argument stop hook.
 */
package com.tencent.tcd.bean;

public interface TCDStreamStateListener {
    void onStart();

    void onStop();
}
