/*
 * Stand-in for the sender's cast engine (the native library tcd_sender behind
 * com.tencent.tcd.jni.JCallCppMgr, which can't be had here), hosted by Robolectric. It decodes what
 * callJniFunc(name, bytes) receives in the MessageCodec wire format, answers from the state it
 * keeps, and calls back into Java through CCallJavaMgr.call(name, bytes) as JNI does. Events are
 * posted on the calling thread before the call returns; a network check runs its pings one by one
 * on the main looper. The cloud service is not rebuilt: the post* methods, runOnUIThread and
 * callJava let a test or the example play the cloud's part and the engine's calls into Java.
 *
 * Codes: 0 done, 1 refused (empty corpId, corpAuth or pin), 2 engine not started, 3 no cast.
 * Cast states (getCastState): 0 idle, 1 casting, 2 paused. The sender user has role 1.
 * A log line goes to android.util.Log under the tag "tcd" with priority level + 1 (2 debug, 4 warn).
 */
package stubs.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDCastConfig;
import com.tencent.tcd.sender.TCDRecoveryInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(className = "com.tencent.tcd.jni.JCallCppMgr", isInAndroidSdk = false)
public class SenderEngine {
    public static final int REFUSED = 1, NOT_STARTED = 2, NO_CAST = 3;
    public static final int IDLE = 0, CASTING = 1, PAUSED = 2;
    public static final int ROLE_SENDER = 1;
    /** Pings sent to each service host by a network check. */
    public static final int PINGS = 4;
    /** The cloud's service hosts a network check covers (service name, host). */
    private static final String[][] CLOUD_HOSTS = {{"signal", "signal.tcd.local"}, {"media", "media.tcd.local"}};

    /** What the setters gave: listenerCleared, logReport, auth, logDir, channel, usingMirror, privateUrl. */
    private static final Map<String, Object> settings = new HashMap<>();
    /** The signed-in sender, null while the engine is stopped. */
    private static TCDUser sender;
    private static int castState = IDLE;
    private static String errorMsg = "";
    private static boolean online = true;
    private static Handler checker;
    private static final Map<Long, Runnable> uiTasks = new HashMap<>();
    private static long lastTask;

    /** The engine keeps nothing of the context. */
    @Implementation
    protected static void init(Context context) {
    }

    @Implementation
    protected static byte[] callJniFunc(String name, byte[] param) throws IOException {
        MessageCodec.MessageReader in = MessageCodec.decode(param);
        switch (name) {
            case "log":
                int level = (int) in.readValue();
                Log.println(level + 1, "tcd", (String) in.readValue());
                break;
            case "setListener":
                settings.put("listenerCleared", in.readValue());
                break;
            case "disableLogReport":
                settings.put("logReport", false);
                break;
            case "updateAuthInfo":
                settings.put("auth", in.readValue());
                break;
            case "setLogDir":
                settings.put("logDir", in.readValue());
                break;
            case "setAppChannel":
                settings.put("channel", readObject(in, 1)[0]);
                break;
            case "setAbilityConfig":
                settings.put("usingMirror", readObject(in, 1)[0]);
                break;
            case "setPrivateConfig":
                settings.put("privateUrl", readObject(in, 1)[0]);
                break;
            case "startTCDEngine":
                startEngine(readObject(in, 3));
                break;
            case "stopTCDEngine":
                sender = null;
                castState = IDLE;
                break;
            case "startCast": {
                String pin = (String) readObject(in, 1)[0];
                int code = sender == null ? fail(NOT_STARTED, "startCast: engine not started")
                        : isEmpty(pin) ? fail(REFUSED, "startCast: empty pin") : 0;
                if (code == 0) {
                    castState = CASTING;
                }
                post(4104, code);
                break;
            }
            case "addCast": {
                TCDCastConfig config = new TCDCastConfig();
                config.pin = (String) readObject(in, 1)[0];
                int code = castState == IDLE ? fail(NO_CAST, "addCast: not casting")
                        : isEmpty(config.pin) ? fail(REFUSED, "addCast: empty pin") : 0;
                post(4105, code, config);
                break;
            }
            case "stopCast": {
                int code = castState == IDLE ? fail(NO_CAST, "stopCast: not casting") : 0;
                castState = IDLE;
                post(4100, code);
                break;
            }
            case "pauseCast": {
                boolean pause = (boolean) in.readValue();
                int code = castState == IDLE ? fail(NO_CAST, "pauseCast: not casting") : 0;
                if (code == 0) {
                    castState = pause ? PAUSED : CASTING;
                }
                post(4106, castState, code);
                break;
            }
            case "getCastState":
                return encode(castState);
            case "getErrorMsg":
                return encode(errorMsg);
            case "recoveryCast":
                recover(readObject(in, 5));
                break;
            case "startCheckNetwork":
                checkNetwork();
                break;
            case "stopCheckNetwork":
                if (checker != null) {
                    checker.removeCallbacksAndMessages(null);
                }
                break;
            case "runMainLooper":
                Runnable task = uiTasks.remove((long) in.readValue());
                if (task != null) {
                    task.run();
                }
                break;
            default:
                Log.w("tcd", "no function " + name);
                return null;
        }
        return encode();
    }

    /** The last value a setter gave under one of the names settings lists, or null. */
    public static Object setting(String name) {
        return settings.get(name);
    }

    /** The hosts a network check covers: the private server when one is set, else the cloud's. */
    public static String[][] serviceHosts() {
        Object url = settings.get("privateUrl");
        return isEmpty((String) url) ? CLOUD_HOSTS : new String[][]{{"private", (String) url}};
    }

    // The cloud's part: events only the cloud sends.

    public static void postAuthExpired() {
        post(4097);
    }

    public static void postUserChanged(int opt, List<TCDUser> users, List<TCDUser> changedUsers) {
        post(4098, opt, users, changedUsers);
    }

    public static void postNetState(boolean isOnline) {
        online = isOnline;
        post(4099, isOnline);
    }

    public static void postTips(String tips) {
        post(4101, tips);
    }

    public static void postRecoveryNotify(TCDRecoveryInfo info) {
        post(4107, info);
    }

    /** The sender is signed out, so the engine stops. */
    public static void postKickOut() {
        sender = null;
        castState = IDLE;
        post(4109);
    }

    // The engine's calls into the Java services.

    /** Calls a Java service with the values encoded in order and decodes its reply. */
    public static MessageCodec.MessageReader callJava(String name, Object... values) throws IOException {
        return MessageCodec.decode(call(name, encode(values)));
    }

    /** Hands the task to Java's runOnUIThread, which echoes its id back through runMainLooper. */
    public static void runOnUIThread(Runnable task) {
        uiTasks.put(++lastTask, task);
        call("runOnUIThread", encode(lastTask));
    }

    private static void startEngine(Object[] config) {
        // The config object carries corpId, nickname, corpAuth.
        String corpId = (String) config[0];
        String corpAuth = (String) config[2];
        if (isEmpty(corpId) || isEmpty(corpAuth)) {
            post(4096, fail(REFUSED, "startTCDEngine: empty " + (isEmpty(corpId) ? "corpId" : "corpAuth")), null);
            return;
        }
        settings.put("auth", corpAuth);
        sender = new TCDUser();
        sender.corpId = corpId;
        sender.nickName = (String) config[1];
        sender.tcdUId = UUID.randomUUID().toString();
        sender.role = ROLE_SENDER;
        sender.discoveryInfo = "";
        castState = IDLE;
        post(4096, 0, sender);
    }

    private static void recover(Object[] fields) {
        TCDRecoveryInfo info = new TCDRecoveryInfo();
        info.receiverTcdUId = (String) fields[0];
        info.receiverNickname = (String) fields[1];
        info.lastExitTime = (long) fields[2];
        info.receiverInRoom = (boolean) fields[3];
        info.cancel = (boolean) fields[4];
        int code = sender == null ? fail(NOT_STARTED, "recoveryCast: engine not started") : 0;
        if (code == 0 && !info.cancel) {
            castState = CASTING;
        }
        post(4108, code, info);
    }

    /** Pings each host in turn, posting progress after each and the results after the last. */
    private static void checkNetwork() {
        final String[][] hosts = serviceHosts();
        final List<PingTask> tasks = new ArrayList<>();
        checker = new Handler(Looper.getMainLooper());
        for (final String[] host : hosts) {
            checker.post(new Runnable() {
                @Override
                public void run() {
                    PingTask task = new PingTask();
                    task.url = host[1];
                    task.totalPingTime = PINGS;
                    task.successTime = online ? PINGS : 0;
                    task.description = host[0] + (online ? " reachable" : " unreachable");
                    tasks.add(task);
                    post(4102, host[1], host[0], tasks.size(), hosts.length);
                    if (tasks.size() == hosts.length) {
                        post(4103, tasks);
                    }
                }
            });
        }
    }

    private static int fail(int code, String msg) {
        errorMsg = msg;
        return code;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Reads an object of n fields; all null when the tag is not an object. */
    private static Object[] readObject(MessageCodec.MessageReader in, final int n) {
        final Object[] fields = new Object[n];
        if (in.isObjectTag(in.readTag())) {
            in.readObject(new MessageCodec.MessageCallback() {
                @Override
                public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader reader) {
                    for (int i = 0; i < n; i++) {
                        fields[i] = reader.readValue();
                    }
                    return this;
                }
            });
        }
        return fields;
    }

    private static void post(int event, Object... values) {
        Object[] all = new Object[values.length + 1];
        all[0] = event;
        System.arraycopy(values, 0, all, 1, values.length);
        call("postEvent", encode(all));
    }

    private static byte[] call(String name, byte[] params) {
        try {
            Method call = Class.forName("com.tencent.tcd.jni.CCallJavaMgr").getDeclaredMethod("call", String.class, byte[].class);
            call.setAccessible(true);
            return (byte[]) call.invoke(null, name, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes values as the Java side reads them: marker 0xef, length, tagged values, then the
     * count of values. A null is tag 0xff, a list is tag 10, a raw count and its items, and a bean
     * is tag 9 and its fields in the order the codecs read them.
     */
    private static byte[] encode(Object... values) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(0xef);
            out.writeInt(0);
            int count = 0;
            for (Object value : values) {
                count += write(out, value);
            }
            out.writeInt(count);
            byte[] raw = buffer.toByteArray();
            ByteBuffer.wrap(raw).putInt(1, raw.length - 5);
            return raw;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes one value and returns how many values it counts. */
    private static int write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0xff);
        } else if (v instanceof Boolean) {
            out.writeByte(0);
            out.writeByte((Boolean) v ? 0x31 : 0x30);
        } else if (v instanceof Integer) {
            out.writeByte(4);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(6);
            out.writeLong((Long) v);
        } else if (v instanceof String) {
            byte[] raw = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte(8);
            out.writeInt(raw.length);
            out.write(raw);
        } else if (v instanceof List) {
            out.writeByte(10);
            out.writeInt(((List<?>) v).size());
            int count = 0;
            for (Object item : (List<?>) v) {
                count += write(out, item);
            }
            return count;
        } else {
            out.writeByte(9);
            int count = 1;
            for (Object field : fields(v)) {
                count += write(out, field);
            }
            return count;
        }
        return 1;
    }

    private static Object[] fields(Object v) {
        if (v instanceof TCDUser) {
            TCDUser u = (TCDUser) v;
            return new Object[]{u.corpId, u.nickName, u.tcdUId, u.role, u.discoveryInfo};
        } else if (v instanceof PingTask) {
            PingTask t = (PingTask) v;
            return new Object[]{t.url, t.totalPingTime, t.successTime, t.description};
        } else if (v instanceof TCDRecoveryInfo) {
            TCDRecoveryInfo r = (TCDRecoveryInfo) v;
            return new Object[]{r.receiverTcdUId, r.receiverNickname, r.lastExitTime, r.receiverInRoom, r.cancel};
        } else if (v instanceof TCDCastConfig) {
            return new Object[]{((TCDCastConfig) v).pin};
        }
        throw new IllegalArgumentException("no wire form for " + v);
    }
}
