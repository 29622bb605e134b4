package com.tencent.tcd.codec;

import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.MessageCodec;

public class UserCodec implements MessageCodec.MessageCallback {
    private TCDUser user;

    public static TCDUser readUser(MessageCodec.MessageReader reader) {
        UserCodec wrapper = new UserCodec();
        byte tag = reader.readTag();
        if (reader.isObjectTag(tag)) {
            reader.readObject(wrapper);
        } else {
            Logger.log("jni passed param is not object(null:%s)", reader.isNullTag(tag));
        }
        // Null is returned when the tag is not an object, including a null tag.
        return wrapper.user;
    }

    @Override
    public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader reader) {
        // Fields are read in the order TCDUser declares them.
        user = new TCDUser();
        user.corpId = (String) reader.readValue();
        user.nickName = (String) reader.readValue();
        user.tcdUId = (String) reader.readValue();
        user.role = (int) reader.readValue();
        user.discoveryInfo = (String) reader.readValue();
        return this;
    }
}
