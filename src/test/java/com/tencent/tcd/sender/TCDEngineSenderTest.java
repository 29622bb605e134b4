/*
 * Drives the sender singleton the way an app would. Each test calls init, installs a recording
 * listener, then either calls the SDK or has SenderEngine post engine events, and checks the
 * callbacks by name through all and last. Java services that the engine calls are checked through
 * reply, which reads the first value of the encoded answer from SenderEngine.callJava. The
 * singleton keeps its settings across tests, so a test that changes the ability config sets the
 * default back.
 */
package com.tencent.tcd.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.bean.TCDAbilityConfig;
import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.device.StoragePaths;
import com.tencent.tcd.jni.MessageCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.engine.SenderEngine;

/**
 * The sender SDK as an app calls it, against the engine stand-in. The SDK is a singleton for the
 * JVM, so every test starts from init and its own listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TCDEngineSenderTest {
    private final TCDEngineSender sender = TCDEngineSender.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /** Every callback the listener got: its name, then its arguments. */
    private final List<Object[]> callbacks = new ArrayList<>();
    /**
     * Records each call as one array with the name first, so onCastStateChanged(PAUSED, 0) becomes
     * {"onCastStateChanged", PAUSED, 0}. A method with no parameters gets null args, hence the
     * empty array.
     */
    private final TCDSenderListener listener = (TCDSenderListener) Proxy.newProxyInstance(
            TCDSenderListener.class.getClassLoader(), new Class<?>[]{TCDSenderListener.class}, (proxy, method, args) -> {
                List<Object> call = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
                call.add(0, method.getName());
                callbacks.add(call.toArray());
                return null;
            });

    @Before
    public void setUp() {
        // init comes before setListener on every run, and JUnit makes a new instance per test, so
        // callbacks starts empty each time.
        sender.init(context);
        sender.setListener(listener);
    }

    /** S2: the events only the cloud sends reach the listener, payloads decoded. */
    @Test
    public void cloudEventsReachTheListener() {
        // One receiver carries discovery JSON and one has none, so both shapes go through the
        // codec.
        TCDUser tv = user("Meeting room TV", "{\"dlna\":\"LOCATION: x\"}");
        TCDUser pad = user("Pad", null);
        SenderEngine.postUserChanged(2, Arrays.asList(tv, pad), null);
        Object[] changed = last("onUserChanged");
        // Index 1 is the first argument. The lists are compared by their text forms, since the
        // listener gets decoded objects rather than the ones posted.
        assertEquals(2, changed[1]);
        assertEquals(Arrays.asList(tv, pad).toString(), changed[2].toString());
        assertNull(changed[3]);
        // the codec's note on the null list names the codec's own file, not the logger's
        assertTrue(ShadowLog.getLogsForTag("tcd").stream().anyMatch(log -> log.msg.startsWith("TAG(UserListCodec.java:")));
        // An empty list must arrive as an empty list, "[]", not as null like the absent list
        // above.
        SenderEngine.postUserChanged(1, new ArrayList<TCDUser>(), Arrays.asList(pad));
        assertEquals("[]", last("onUserChanged")[2].toString());
        assertEquals("[" + pad + "]", last("onUserChanged")[3].toString());

        SenderEngine.postNetState(false);
        assertArrayEquals(new Object[]{"onNetStateChanged", false}, last("onNetStateChanged"));
        SenderEngine.postTips("Receiver busy");
        assertArrayEquals(new Object[]{"onTipsUpdated", "Receiver busy"}, last("onTipsUpdated"));
        SenderEngine.postAuthExpired();
        SenderEngine.postKickOut();
        // Each one-time event reaches the listener exactly once.
        assertEquals(1, all("onAuthInfoExpired").size());
        assertEquals(1, all("onKickOut").size());

        // A cleared listener hears nothing more.
        sender.setListener(null);
        // With the listener cleared, this tip is not recorded, so the count stays at the earlier
        // one.
        SenderEngine.postTips("later");
        assertEquals(1, all("onTipsUpdated").size());
    }

    /** S3: the engine starts only with corpId and corpAuth, takes the settings and stops. */
    @Test
    public void engineControl() {
        // A missing corpAuth yields a non-zero code, no user, and an error message that ends in
        // the missing field's name; the next call does the same for corpId.
        sender.startTCDEngine(config("corp-1", ""));
        assertNotEquals(0, last("onEngineStarted")[1]);
        assertNull(last("onEngineStarted")[2]);
        assertTrue(sender.getErrorMsg().endsWith("corpAuth"));
        sender.startTCDEngine(config("", "auth-1"));
        assertNotEquals(0, last("onEngineStarted")[1]);
        assertTrue(sender.getErrorMsg().endsWith("corpId"));

        // With both fields set, the helper asserts code 0 and returns the user passed to
        // onEngineStarted. That user carries the config's corpId and nickname, a non-empty uid and
        // the sender role.
        TCDUser me = startEngine();
        assertEquals("corp-1", me.corpId);
        assertEquals("Alice", me.nickName);
        assertFalse(me.tcdUId.isEmpty());
        assertEquals(SenderEngine.ROLE_SENDER, me.role);

        sender.updateAuthInfo("auth-2");
        sender.setLogDir("/sdcard/tcd-logs");
        sender.disableLogReport();
        // SenderEngine.setting reads back what each setter passed on.
        assertEquals("auth-2", SenderEngine.setting("auth"));
        assertEquals("/sdcard/tcd-logs", SenderEngine.setting("logDir"));
        assertEquals(false, SenderEngine.setting("logReport"));

        sender.stopTCDEngine();
        // After stopTCDEngine, startCast still returns 0, and the failure shows only in
        // onCastStarted as NOT_STARTED.
        assertEquals(0, sender.startCast(cast("1357"), grant()));
        assertArrayEquals(new Object[]{"onCastStarted", SenderEngine.NOT_STARTED}, last("onCastStarted"));
    }

    /** S4: capture permission, start, add, pause, stop and the state the engine reports. */
    @Test
    public void casting() {
        startEngine();
        TCDCastPermissionInfo refused = new TCDCastPermissionInfo();
        refused.permissionCode = 1;
        refused.permissionData = new Intent();
        // A null permission gives 501, and a code other than Activity.RESULT_OK gives 502. Both
        // return before any onCastStarted, and the state stays IDLE.
        assertEquals(501, sender.startCast(cast("2468"), null));
        assertEquals(502, sender.startCast(cast("2468"), refused));
        assertTrue(all("onCastStarted").isEmpty());
        assertEquals(SenderEngine.IDLE, sender.getCastState());

        assertEquals(0, sender.startCast(cast("2468"), grant()));
        // A granted start reports 0 through onCastStarted and moves the state to CASTING.
        assertArrayEquals(new Object[]{"onCastStarted", 0}, last("onCastStarted"));
        assertEquals(SenderEngine.CASTING, sender.getCastState());
        sender.addCast(cast("97531"));
        assertEquals(0, last("onCastAdded")[1]);
        assertEquals("97531", ((TCDCastConfig) last("onCastAdded")[2]).pin);
        sender.pauseCast(true);
        // onCastStateChanged carries the new state, then a result code.
        assertArrayEquals(new Object[]{"onCastStateChanged", SenderEngine.PAUSED, 0}, last("onCastStateChanged"));
        assertEquals(SenderEngine.PAUSED, sender.getCastState());
        sender.pauseCast(false);
        assertEquals(SenderEngine.CASTING, sender.getCastState());
        sender.stopCast();
        assertArrayEquals(new Object[]{"onCastStopped", 0}, last("onCastStopped"));
        assertEquals(SenderEngine.IDLE, sender.getCastState());
        // Stopping with no cast reports NO_CAST and leaves an error message that starts with the
        // method name.
        sender.stopCast();
        assertArrayEquals(new Object[]{"onCastStopped", SenderEngine.NO_CAST}, last("onCastStopped"));
        assertTrue(sender.getErrorMsg().startsWith("stopCast"));

        // Without mirroring there is no capture step.
        TCDAbilityConfig ability = new TCDAbilityConfig();
        ability.usingMirror = false;
        sender.setAbilityConfig(ability);
        // With usingMirror false, a null permission passes and the cast starts.
        assertEquals(0, sender.startCast(cast("2468"), null));
        assertEquals(SenderEngine.CASTING, sender.getCastState());
        sender.stopCast();
        // Restores the default ability config for later tests on the same singleton.
        sender.setAbilityConfig(new TCDAbilityConfig());
    }

    /** S5: recovery needs a permission unless cancelled, and its info goes both ways. */
    @Test
    public void recovery() {
        startEngine();
        TCDRecoveryInfo info = new TCDRecoveryInfo();
        info.receiverTcdUId = "tv-0001";
        info.receiverNickname = "Meeting room TV";
        // A timestamp above the int range checks that the full long value survives the trip.
        info.lastExitTime = 1_700_000_000_123L;
        info.receiverInRoom = false;
        SenderEngine.postRecoveryNotify(info);
        // text joins every field, so equal strings mean each field came through unchanged.
        assertEquals(text(info), text((TCDRecoveryInfo) last("onRecoveryNotify")[1]));

        // Without a permission, recovery returns 501 and reports nothing.
        assertEquals(501, sender.recoveryCast(info, null));
        assertTrue(all("onRecoveryCompleted").isEmpty());
        assertEquals(0, sender.recoveryCast(info, grant()));
        assertEquals(0, last("onRecoveryCompleted")[1]);
        assertEquals(text(info), text((TCDRecoveryInfo) last("onRecoveryCompleted")[2]));
        assertEquals(SenderEngine.CASTING, sender.getCastState());
        sender.stopCast();

        // A cancelled recovery needs no permission, echoes the info with cancel set, and leaves
        // the state IDLE.
        info.cancel = true;
        assertEquals(0, sender.recoveryCast(info, null));
        assertEquals(text(info), text((TCDRecoveryInfo) last("onRecoveryCompleted")[2]));
        assertEquals(SenderEngine.IDLE, sender.getCastState());
    }

    /** S6: a network check reports each host's progress, then its ping results; stop cancels it. */
    @Test
    public void networkCheck() {
        // A check stopped before the main looper runs produces no progress at all.
        sender.startCheckNetwork();
        sender.stopCheckNetwork();
        // Runs the tasks queued on the main looper; the check's callbacks appear only after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(all("onNetworkCheckProgress").isEmpty());

        String[][] hosts = SenderEngine.serviceHosts();
        for (boolean online : new boolean[]{true, false}) {
            // Each round starts with no recorded callbacks, so the counts cover that round only.
            callbacks.clear();
            SenderEngine.postNetState(online);
            sender.startCheckNetwork();
            shadowOf(Looper.getMainLooper()).idle();
            List<Object[]> progress = all("onNetworkCheckProgress");
            assertEquals(hosts.length, progress.size());
            @SuppressWarnings("unchecked")
            List<PingTask> results = (List<PingTask>) last("onNetworkCheckFinished")[1];
            assertEquals(hosts.length, results.size());
            for (int i = 0; i < hosts.length; i++) {
                // Progress for host i carries its second entry, its first entry, the 1-based
                // position and the total, so with 3 hosts the last call ends in 3, 3.
                assertArrayEquals(new Object[]{"onNetworkCheckProgress", hosts[i][1], hosts[i][0], i + 1, hosts.length}, progress.get(i));
                assertEquals(hosts[i][1], results.get(i).url);
                // Online, every ping succeeds, so successTime equals totalPingTime; offline, none
                // does and it is 0.
                assertEquals(online ? results.get(i).totalPingTime : 0, results.get(i).successTime);
            }
        }
    }

    /** S9: each service registered for the engine answers through CCallJavaMgr.call. */
    @Test
    public void servicesAnswerTheEngine() throws Exception {
        // Types 0 and 1 sit under external storage, type 2 is the files dir, and type 3 is the
        // database path named wmp.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tencent/Wmp";
        assertEquals(root + "/" + context.getPackageName() + "/log", reply("GetDirByType", 0));
        assertEquals(root + "/temp", reply("GetDirByType", 1));
        assertEquals(context.getFilesDir().getAbsolutePath(), reply("GetDirByType", 2));
        assertEquals(context.getDatabasePath("wmp").getAbsolutePath(), reply("GetDirByType", 3));
        // each of those replies holds its one path alone
        for (int type = 0; type < 4; type++) {
            MessageCodec.MessageReader dir = SenderEngine.callJava("GetDirByType", type);
            dir.readValue();
            assertNull(dir.readValue());
        }
        // A type outside 0 to 3, here 9, answers with the app's private wmp directory.
        assertEquals(context.getDir("wmp", 0).getAbsolutePath(), reply("GetDirByType", 9));

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Type 11 joins the Android ID and the package name with its dots removed, so a package
        // com.example.app adds comexampleapp.
        assertEquals(androidId + context.getPackageName().replace(".", ""), reply("getDeviceInfo", 11));
        // An unhandled type answers "unknown" with the type in brackets.
        assertEquals("unknown(42)", reply("getDeviceInfo", 42));
        // A present package answers 1, and an absent one answers with no value, which reads as
        // null.
        assertEquals(1, reply("isPackageNameExist", context.getPackageName()));
        assertNull(reply("isPackageNameExist", "com.example.absent"));

        // showToast replies with no value and shows its text only once the main looper runs.
        assertNull(reply("showToast", "Casting to TV"));
        final List<Thread> ran = new ArrayList<>();
        SenderEngine.runOnUIThread(() -> ran.add(Thread.currentThread()));
        // runOnUIThread posts its task instead of running it at once, and the task then runs on
        // the main looper's thread.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Casting to TV", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), ran);
    }

    /** S10: the device facts gathered at init answer getDeviceInfo. */
    @Test
    public void deviceFacts() throws Exception {
        // The Build and network values are set before init, because they are read there.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sender.init(context);
        // Type 0 joins manufacturer and model with a space; type 1 gives, for release 13 at SDK
        // 33, "Android 13(33)".
        assertEquals("Acme Phone 9", reply("getDeviceInfo", 0));
        assertEquals("Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")", reply("getDeviceInfo", 1));
        // An active Wi-Fi network is reported as "wifi".
        assertEquals("wifi", reply("getDeviceInfo", 5));
    }

    /** S11: a successful engine start copies the config asset where GetXCastConfig points. */
    @Test
    public void configCopiedOnStart() throws Exception {
        File file = new File(StoragePaths.getConfigFile(context));
        // The file is deleted first, so any copy can only come from this test.
        file.delete();
        sender.startTCDEngine(config("corp-1", ""));
        // An engine start that fails on the missing corpAuth copies nothing.
        assertFalse(file.exists());

        startEngine();
        assertEquals(file.getAbsolutePath(), reply("GetXCastConfig"));
        try (InputStream asset = context.getAssets().open("wecast.conf")) {
            // The copied file must match the wecast.conf asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    private TCDUser startEngine() {
        sender.startTCDEngine(config("corp-1", "auth-1"));
        assertEquals(0, last("onEngineStarted")[1]);
        return (TCDUser) last("onEngineStarted")[2];
    }

    private static TCDSenderConfig config(String corpId, String corpAuth) {
        TCDSenderConfig config = new TCDSenderConfig();
        config.corpId = corpId;
        config.corpAuth = corpAuth;
        config.nickname = "Alice";
        return config;
    }

    private static TCDUser user(String nickName, String discoveryInfo) {
        TCDUser user = new TCDUser();
        user.corpId = "corp-1";
        user.nickName = nickName;
        // The uid comes from the name's hash, so the same name always gives the same uid.
        user.tcdUId = "uid-" + nickName.hashCode();
        user.role = 2;
        user.discoveryInfo = discoveryInfo;
        return user;
    }

    private static TCDCastConfig cast(String pin) {
        TCDCastConfig config = new TCDCastConfig();
        config.pin = pin;
        return config;
    }

    /** The screen-capture result an app gets when the user allows it. */
    private static TCDCastPermissionInfo grant() {
        TCDCastPermissionInfo permission = new TCDCastPermissionInfo();
        permission.permissionCode = Activity.RESULT_OK;
        permission.permissionData = new Intent();
        return permission;
    }

    private static String text(TCDRecoveryInfo i) {
        return i.receiverTcdUId + "|" + i.receiverNickname + "|" + i.lastExitTime + "|" + i.receiverInRoom + "|" + i.cancel;
    }

    private List<Object[]> all(String callback) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : callbacks) {
            if (call[0].equals(callback)) {
                found.add(call);
            }
        }
        return found;
    }

    private Object[] last(String callback) {
        List<Object[]> found = all(callback);
        // Fails with the callback's name when it never came; otherwise returns the latest one.
        assertFalse("no " + callback, found.isEmpty());
        return found.get(found.size() - 1);
    }

    /** The first value of a Java service's reply to the engine. */
    private static Object reply(String service, Object... values) throws Exception {
        // Only the first value is read, so any further values in the reply go unchecked.
        return SenderEngine.callJava(service, values).readValue();
    }
}
