/*
 * Encodes and decodes a TCDRecoveryInfo as five positional values on the JNI message stream. of
 * and writeTo serve recoveryCast, while readInfo and handleMessage rebuild the info carried by
 * recovery events.
 */
package com.tencent.tcd.sender.bridge;

import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDRecoveryInfo;

import java.io.IOException;

public class RecoveryInfoCodec implements MessageCodec.MessageWritable, MessageCodec.MessageCallback {
    private TCDRecoveryInfo info = null;

    public static RecoveryInfoCodec of(TCDRecoveryInfo info) {
        RecoveryInfoCodec wrapper = new RecoveryInfoCodec();
        wrapper.info = info;
        return wrapper;
    }

    /**
     * Returns null when the next tag is not an object, after logging whether it was the null tag.
     */
    public static TCDRecoveryInfo readInfo(MessageCodec.MessageReader reader) {
        RecoveryInfoCodec wrapper = new RecoveryInfoCodec();
        byte tag = reader.readTag();
        if (reader.isObjectTag(tag)) {
            reader.readObject(wrapper);
        } else {
            Logger.log("jni passed param is not object(null:%s)", reader.isNullTag(tag));
        }
        return wrapper.info;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        // The order uid, nickname, lastExitTime, receiverInRoom, cancel must stay identical to the
        // reads in handleMessage.
        stream.writeString(info.receiverTcdUId);
        stream.writeString(info.receiverNickname);
        stream.writeLong(info.lastExitTime);
        stream.writeBoolean(info.receiverInRoom);
        stream.writeBoolean(info.cancel);
    }

    @Override
    public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader reader) {
        info = new TCDRecoveryInfo();
        info.receiverTcdUId = (String)reader.readValue();
        info.receiverNickname = (String)reader.readValue();
        // Each cast expects a value of the matching boxed type; a different type throws
        // ClassCastException, and a null throws NullPointerException on unboxing.
        info.lastExitTime = (long)reader.readValue();
        info.receiverInRoom = (boolean)reader.readValue();
        info.cancel = (boolean)reader.readValue();
        return this;
    }
}
