/*
 * Turns native events into TCDSenderListener callbacks: onEvent switches on a numeric event id,
 * reads that event's arguments from the reader in a fixed order and calls the matching listener
 * method. While no listener is set, events are dropped and their arguments are left unread;
 * unknown ids are ignored. The user-change event also copies the "dlna" and "googlecast" discovery
 * entries into TCDSSDPDiscoveryJobService, which TCDEngineSender.startStream needs before it will
 * schedule its job.
 */
package com.tencent.tcd.sender.bridge;

import android.text.TextUtils;

import com.tencent.tcd.AppHolder;
import com.tencent.tcd.codec.PingTaskCodec;
import com.tencent.tcd.codec.UserCodec;
import com.tencent.tcd.codec.UserListCodec;
import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.device.XcastConfig;
import com.tencent.tcd.jni.EventBase;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDCastConfig;
import com.tencent.tcd.sender.TCDSenderListener;
import com.tencent.tcd.sender.service.TCDSSDPDiscoveryJobService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class SenderEventBridge extends EventBase {
    /**
     * Replaced through SenderJniService.setListener; it may be null, which silences every event.
     */
    private TCDSenderListener listener = null;
    public void setListener(TCDSenderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onEvent(int id, MessageCodec.MessageReader reader) {
        switch (id) {
            case 4096:
                if (listener != null) {
                    int code = (int)reader.readValue();
                    // Xcast assets are copied only on a zero code, before the sender user is read
                    // and the listener is told.
                    if (code == 0) {
                        XcastConfig.copyConfigFromAssets(AppHolder.getAppContext());
                    }
                    TCDUser tcdUser = UserCodec.readUser(reader);
                    listener.onEngineStarted(code, tcdUser);

                }
                break;
            case 4097:
                if (listener != null) {
                    listener.onAuthInfoExpired();
                }
                break;
            case 4098:
                if (listener != null) {
                    int opt = (int)reader.readValue();
                    List<TCDUser> users = UserListCodec.readUserList(reader);
                    List<TCDUser> changedUsers = UserListCodec.readUserList(reader);
                    // changedUsers may be null, and users with an empty discoveryInfo are skipped;
                    // the others have it parsed as a JSON object.
                    if (changedUsers != null) {
                        for (TCDUser user : changedUsers) {
                            if (!TextUtils.isEmpty(user.discoveryInfo)) {
                                try {
                                    JSONObject o = new JSONObject(user.discoveryInfo);
                                    if (o.has("dlna")) {
                                        // toString keeps a nested object as JSON text and turns a
                                        // plain value into its string form.
                                        TCDSSDPDiscoveryJobService.setSsdpResponse(o.get("dlna").toString());
                                    }
                                    if (o.has("googlecast")) {
                                        TCDSSDPDiscoveryJobService.setDialResponse(o.get("googlecast").toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    listener.onUserChanged(opt, users, changedUsers);
                }
                break;
            case 4099:
                if (listener != null) {
                    boolean isOnline = (boolean)reader.readValue();
                    listener.onNetStateChanged(isOnline);
                }
                break;
            case 4100:
                if (listener != null) {
                    int code = (int)reader.readValue();
                    listener.onCastStopped(code);
                }
                break;
            case 4101:
                if (listener != null) {
                    String tips = (String)reader.readValue();
                    listener.onTipsUpdated(tips);
                }
                break;
            case 4102:
                if (listener != null) {
                    String current = (String)reader.readValue();
                    String serviceName = (String)reader.readValue();
                    int finishTasks = (int)reader.readValue();
                    int totalTaskCount = (int)reader.readValue();
                    listener.onNetworkCheckProgress(current, serviceName, finishTasks, totalTaskCount);
                }
                break;
            case 4103:
                if (listener != null) {
                    List<PingTask> vip_lines = PingTaskCodec.readPingTasks(reader);
                    listener.onNetworkCheckFinished(vip_lines);
                }
                break;
            case 4104:
                if (listener != null) {
                    listener.onCastStarted((int)reader.readValue());
                }
                break;
            case 4105:
                if (listener != null) {
                    int code = (int)reader.readValue();
                    // The cast config follows the code; readConfig returns null if native code
                    // sent no object.
                    TCDCastConfig config = CastConfigCodec.readConfig(reader);
                    listener.onCastAdded(code, config);
                }
                break;
            case 4106:
                if (listener != null) {
                    // State comes before code in the stream, and both are ints, so swapping the
                    // reads would silently swap their meanings.
                    int state = (int)reader.readValue();
                    int code = (int)reader.readValue();
                    listener.onCastStateChanged(state, code);
                }
                break;
            case 4107:
                if (listener != null) {
                    listener.onRecoveryNotify(RecoveryInfoCodec.readInfo(reader));
                }
                break;
            case 4108:
                if (listener != null) {
                    // The code is read first, then the recovery info, which is null when native
                    // code passes no object.
                    int code = (int)reader.readValue();
                    listener.onRecoveryCompleted(code, RecoveryInfoCodec.readInfo(reader));
                }
                break;
            case 4109:
                if (listener != null) {
                    listener.onKickOut();
                }
                break;
            // Ids outside 4096 to 4109 are ignored.
            default:
                break;
        }
    }
}
