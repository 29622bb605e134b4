package com.tencent.tcd.codec;

import com.tencent.tcd.bean.TCDPrivateConfig;
import com.tencent.tcd.jni.MessageCodec;

import java.io.IOException;

public class PrivateConfigCodec implements MessageCodec.MessageWritable {
    private TCDPrivateConfig config;

    public static PrivateConfigCodec of(TCDPrivateConfig config) {
        PrivateConfigCodec wrapper = new PrivateConfigCodec();
        wrapper.config = config;
        return wrapper;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        stream.writeString(config.url);
    }
}
