package com.tencent.tcd.codec;

import com.tencent.tcd.bean.TCDUser;
import com.tencent.tcd.device.Logger;
import com.tencent.tcd.jni.MessageCodec;

import java.util.ArrayList;
import java.util.List;

public class UserListCodec {
    /**
     * A list is its tag, a raw int count, then that many users. Null when the tag is not a list.
     */
    public static List<TCDUser> readUserList(MessageCodec.MessageReader reader) {
        byte tag = reader.readTag();
        if (!reader.isListTag(tag)) {
            Logger.log("jni passed param is not list(null:%s)", reader.isNullTag(tag));
            return null;
        }
        int count = reader.readInt();
        List<TCDUser> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            users.add(UserCodec.readUser(reader));
        }
        return users;
    }
}
