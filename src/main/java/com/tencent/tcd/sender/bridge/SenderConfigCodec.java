/*
 * Writes a TCDSenderConfig as three positional strings for startTCDEngine.
 */
package com.tencent.tcd.sender.bridge;

import com.tencent.tcd.jni.MessageCodec;
import com.tencent.tcd.sender.TCDSenderConfig;

import java.io.IOException;

/**
 * @brief 投屏引导引擎配置的序列化
 */
public class SenderConfigCodec implements MessageCodec.MessageWritable {
    private TCDSenderConfig config;

    public static SenderConfigCodec of(TCDSenderConfig config) {
        SenderConfigCodec wrapper = new SenderConfigCodec();
        wrapper.config = config;
        return wrapper;
    }

    @Override
    public void writeTo(MessageCodec.MessageWriter stream) throws IOException {
        // The order is corpId, nickname, corpAuth, which differs from the field order in
        // TCDSenderConfig; swapping lines changes which value sits in each slot.
        stream.writeString(config.corpId);
        stream.writeString(config.nickname);
        stream.writeString(config.corpAuth);
    }
}
