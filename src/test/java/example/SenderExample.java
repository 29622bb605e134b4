/*
 * Drives one screen cast through the sender singleton in the order an app would, printing each
 * return value and every listener callback to standard output. init runs first; then the listener
 * and ability config are set, the engine is started, a receiver is announced through
 * SenderEngine.postUserChanged, and the cast is started, paused and stopped before the engine is
 * stopped. The nested PrintingListener shares the me field with the test: onEngineStarted stores
 * the sender's own user there, and castScreen later puts that user in the list it posts.
 */
package example;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.bean.TCDAbilityConfig;
import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.sender.TCDCastConfig;
import com.tencent.tcd.sender.TCDCastPermissionInfo;
import com.tencent.tcd.sender.TCDEngineSender;
import com.tencent.tcd.sender.TCDRecoveryInfo;
import com.tencent.tcd.sender.TCDSenderConfig;
import com.tencent.tcd.sender.TCDSenderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.engine.SenderEngine;

/**
 * Casts the screen as an app would, printing every callback and reply. The engine is the stand-in
 * in stubs/; SenderEngine.postUserChanged plays the cloud reporting a receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderExample {
    /**
     * Written only by onEngineStarted, so it stays null until that callback has run.
     */
    private TCDUser me;

    @Test
    public void castScreen() {
        TCDEngineSender sender = TCDEngineSender.getInstance();
        // Must come before the other calls: as SenderInitTest shows, before init each call only
        // logs that the sender has not initialized and sends nothing on to the engine.
        sender.init(RuntimeEnvironment.getApplication());
        System.out.println("SDK " + sender.getSDKVersion());
        // Set before startTCDEngine, so the onEngineStarted that fills me has a listener to reach.
        sender.setListener(new PrintingListener());

        TCDAbilityConfig ability = new TCDAbilityConfig();
        ability.usingMirror = true;
        sender.setAbilityConfig(ability);

        TCDSenderConfig config = new TCDSenderConfig();
        config.corpId = "corp-demo";
        config.corpAuth = "auth-demo";
        config.nickname = "Alice's phone";
        sender.startTCDEngine(config);

        // The cloud reports a receiver joining the room.
        TCDUser tv = new TCDUser();
        tv.corpId = config.corpId;
        tv.nickName = "Meeting room TV";
        tv.tcdUId = "tv-0001";
        tv.role = 2;
        // Posts the full user list (me and tv) and the changed list (tv alone); if onEngineStarted
        // has not fired by now, Arrays.asList keeps a null in me's place rather than failing.
        SenderEngine.postUserChanged(1, Arrays.asList(me, tv), Collections.singletonList(tv));

        // The result of MediaProjectionManager's screen-capture intent.
        TCDCastPermissionInfo permission = new TCDCastPermissionInfo();
        permission.permissionCode = Activity.RESULT_OK;
        permission.permissionData = new Intent();
        TCDCastConfig cast = new TCDCastConfig();
        cast.pin = "246810";
        // The state is printed after the start, the pause and the stop, so each step's effect on
        // getCastState shows in the output next to the callbacks it caused.
        System.out.println("startCast -> " + sender.startCast(cast, permission));
        System.out.println("getCastState -> " + sender.getCastState());
        sender.pauseCast(true);
        System.out.println("getCastState -> " + sender.getCastState());
        sender.stopCast();
        System.out.println("getCastState -> " + sender.getCastState());
        sender.stopTCDEngine();
        System.out.println("stopTCDEngine");
    }

    /**
     * An inner, non-static class, so it can write the enclosing test's me field; apart from that,
     * each method only prints its arguments.
     */
    private class PrintingListener implements TCDSenderListener {
        @Override
        public void onEngineStarted(int code, TCDUser senderInfo) {
            me = senderInfo;
            System.out.println("onEngineStarted(" + code + ", " + senderInfo + ")");
        }

        @Override
        public void onUserChanged(int opt, List<TCDUser> users, List<TCDUser> changedUsers) {
            System.out.println("onUserChanged(" + opt + ", users " + users + ", changed " + changedUsers + ")");
        }

        @Override
        public void onNetStateChanged(boolean isOnline) {
            System.out.println("onNetStateChanged(" + isOnline + ")");
        }

        @Override
        public void onCastStopped(int code) {
            System.out.println("onCastStopped(" + code + ")");
        }

        @Override
        public void onAuthInfoExpired() {
            System.out.println("onAuthInfoExpired()");
        }

        @Override
        public void onTipsUpdated(String tips) {
            System.out.println("onTipsUpdated(" + tips + ")");
        }

        @Override
        public void onNetworkCheckProgress(String current, String serviceName, int finished, int total) {
            System.out.println("onNetworkCheckProgress(" + current + ", " + serviceName + ", " + finished + "/" + total + ")");
        }

        @Override
        public void onNetworkCheckFinished(List<PingTask> vip_lines) {
            System.out.println("onNetworkCheckFinished(" + vip_lines + ")");
        }

        @Override
        public void onCastStarted(int code) {
            System.out.println("onCastStarted(" + code + ")");
        }

        @Override
        public void onCastAdded(int code, TCDCastConfig config) {
            // config is checked for null before pin is read, and onRecoveryCompleted does the same
            // for info, so a callback without one prints null instead of throwing.
            System.out.println("onCastAdded(" + code + ", pin " + (config == null ? null : config.pin) + ")");
        }

        @Override
        public void onCastStateChanged(int state, int code) {
            System.out.println("onCastStateChanged(" + state + ", " + code + ")");
        }

        @Override
        public void onRecoveryNotify(TCDRecoveryInfo info) {
            System.out.println("onRecoveryNotify(" + info.receiverNickname + ")");
        }

        @Override
        public void onRecoveryCompleted(int code, TCDRecoveryInfo info) {
            System.out.println("onRecoveryCompleted(" + code + ", " + (info == null ? null : info.receiverNickname) + ")");
        }

        @Override
        public void onKickOut() {
            System.out.println("onKickOut()");
        }
    }
}
