package com.tencent.tcd.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tcd.bean.TCDAbilityConfig;
import com.tencent.tcd.bean.TCDChannelConfig;
import com.tencent.tcd.bean.TCDPrivateConfig;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.engine.SenderEngine;

/**
 * The SDK before and at init. The methods run in name order in one JVM, so the configuration test
 * runs before anything has called init.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SenderInitTest {
    private final TCDEngineSender sender = TCDEngineSender.getInstance();

    /** S7: channel, ability and private server reach the engine even before init. */
    @Test
    public void configurationBeforeInit() {
        TCDChannelConfig channel = new TCDChannelConfig();
        channel.channelId = 7;
        sender.setAppChannel(channel);
        TCDAbilityConfig ability = new TCDAbilityConfig();
        ability.usingMirror = false;
        sender.setAbilityConfig(ability);
        TCDPrivateConfig server = new TCDPrivateConfig();
        server.url = "https://tcd.corp.example";
        sender.setPrivateConfig(server);
        assertEquals(7, SenderEngine.setting("channel"));
        assertEquals(false, SenderEngine.setting("usingMirror"));
        assertEquals(server.url, SenderEngine.setting("privateUrl"));
    }

    /** S1: before init every other call only logs "not initialized"; init opens the way. */
    @Test
    public void initGatesTheEngine() {
        assertSame(sender, TCDEngineSender.getInstance());
        assertEquals("2.2.5.1", sender.getSDKVersion());
        sender.init(null);
        TCDCastPermissionInfo permission = new TCDCastPermissionInfo();
        permission.permissionCode = Activity.RESULT_OK;
        permission.permissionData = new Intent();
        assertEquals(1, sender.startCast(new TCDCastConfig(), permission));
        assertEquals(1, sender.recoveryCast(new TCDRecoveryInfo(), permission));
        assertEquals(0, sender.getCastState());
        assertNull(sender.getErrorMsg());
        sender.setListener(null);
        sender.disableLogReport();
        sender.startTCDEngine(new TCDSenderConfig());
        sender.addCast(new TCDCastConfig());
        sender.pauseCast(true);
        sender.stopCast();
        sender.updateAuthInfo("auth");
        sender.setLogDir("/sdcard/logs");
        sender.startCheckNetwork();
        sender.stopCheckNetwork();
        sender.stopTCDEngine();
        // 15 calls, each logged once through the engine's log and nothing else sent.
        assertEquals(Collections.nCopies(15, "log"), nativeCalls());
        assertEquals(15, ShadowLog.getLogsForTag("tcd").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tcd")) {
            assertTrue(item.msg, item.msg.endsWith("TCDEngineSender has not initialized"));
        }

        sender.init(RuntimeEnvironment.getApplication());
        assertEquals(SenderEngine.IDLE, sender.getCastState());
        assertEquals("getCastState", nativeCalls().get(nativeCalls().size() - 1));
    }

    /** The functions the Java side sent to native code, as JCallCppMgr logs each. */
    private static List<String> nativeCalls() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JCallCppMgr")) {
            names.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return names;
    }
}
