/*
 * Moves a TCDCastConfig across the JNI message stream in both directions, carrying only its pin:
 * of plus writeTo encode outgoing calls, and readConfig plus handleMessage decode event payloads.
 */
package com.tencent.tcd.sender.bridge;

import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDCastConfig;

import java.io.IOException;

public class CastConfigCodec implements MessageCodec.MessageWritable, MessageCodec.MessageCallback {
    private TCDCastConfig config;

    public static CastConfigCodec of(TCDCastConfig config) {
        CastConfigCodec wrapper = new CastConfigCodec();
        wrapper.config = config;
        return wrapper;
    }

    /**
     * A tag that is not an object, such as null, is logged, and null is returned because config is
     * never filled.
     */
    public static TCDCastConfig readConfig(MessageCodec.MessageReader reader) {
        CastConfigCodec wrapper = new CastConfigCodec();
        byte tag = reader.readTag();
        if (reader.isObjectTag(tag)) {
            reader.readObject(wrapper);
        } else {
            Logger.log("jni passed param is not object(null:%s)", reader.isNullTag(tag));
        }
        return wrapper.config;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        stream.writeString(config.pin);
    }

    @Override
    public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader reader) {
        // Reads one value back, matching the single string that writeTo emits.
        config = new TCDCastConfig();
        config.pin = (String) reader.readValue();
        return this;
    }
}
