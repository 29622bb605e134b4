/*
 * Registers a postEvent handler that reads an int event code and hands it to onEvent together with
 * the reader, which is now positioned at the next argument. The shared registry keeps the first
 * postEvent handler, so only the first registering instance receives events.
 */
package com.tencent.tcd.jni;

public abstract class EventBase {

    protected abstract void onEvent(int event, MessageCodec.MessageReader reader);

    public void registerEvents() {
        JniBridge.registerFunction("postEvent", new JniBridge.NativeFunction() {
            @Override
            public MessageCodec.MessageWriter invoke(MessageCodec.MessageReader reader) {
                try {
                    int cEvent = (int)reader.readObject();
                    EventBase.this.onEvent(cEvent, reader);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    // 只处理读取参数时的IO异常
                    e.printStackTrace();
                }
                return null;
            }
        });
    }
}
