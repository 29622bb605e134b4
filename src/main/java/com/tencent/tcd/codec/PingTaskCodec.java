package com.tencent.tcd.codec;

import com.tencent.tcd.bean.PingTask;
import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.MessageCodec;

import java.util.ArrayList;
import java.util.List;

public class PingTaskCodec implements MessageCodec.MessageCallback {
    private PingTask task;

    /**
     * Same list form as UserListCodec: the tag, a raw int count, then that many tasks.
     */
    public static List<PingTask> readPingTasks(MessageCodec.MessageReader reader) {
        byte tag = reader.readTag();
        if (!reader.isListTag(tag)) {
            Logger.log("jni passed param is not list(null:%s)", reader.isNullTag(tag));
            return null;
        }
        int count = reader.readInt();
        List<PingTask> tasks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PingTaskCodec wrapper = new PingTaskCodec();
            if (reader.isObjectTag(reader.readTag())) {
                reader.readObject(wrapper);
            }
            tasks.add(wrapper.task);
        }
        return tasks;
    }

    @Override
    public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader reader) {
        task = new PingTask();
        task.url = (String) reader.readValue();
        task.totalPingTime = (int) reader.readValue();
        task.successTime = (int) reader.readValue();
        task.description = (String) reader.readValue();
        return this;
    }
}
