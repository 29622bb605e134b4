package com.tencent.tcd.codec;

import com.tencent.tcd.bean.TCDAbilityConfig;
import com.tencent.tcd.jni.MessageCodec;

import java.io.IOException;

public class AbilityConfigCodec implements MessageCodec.MessageWritable {
    private TCDAbilityConfig config;

    public static AbilityConfigCodec of(TCDAbilityConfig config) {
        AbilityConfigCodec wrapper = new AbilityConfigCodec();
        wrapper.config = config;
        return wrapper;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        stream.writeBoolean(config.usingMirror);
    }
}
