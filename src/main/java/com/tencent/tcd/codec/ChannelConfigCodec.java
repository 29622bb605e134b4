package com.tencent.tcd.codec;

import com.tencent.tcd.bean.TCDChannelConfig;
import com.tencent.tcd.jni.MessageCodec;

import java.io.IOException;

public class ChannelConfigCodec implements MessageCodec.MessageWritable {
    private TCDChannelConfig config;

    public static ChannelConfigCodec of(TCDChannelConfig config) {
        ChannelConfigCodec wrapper = new ChannelConfigCodec();
        wrapper.config = config;
        return wrapper;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        stream.writeInt(config.channelId);
    }
}
