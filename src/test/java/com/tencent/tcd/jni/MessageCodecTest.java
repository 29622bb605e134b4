package com.tencent.tcd.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;

/** S12: the wire format, written by MessageWriter and read back by MessageCodec.decode. */
public class MessageCodecTest {

    @Test
    public void valuesOfEachTypeRoundTripAndTheCountBoundsReading() throws Exception {
        final Object[] values = {true, false, (byte) -7, (short) 300, -123456, 1L << 40, 2.5f, 0.125d, "", "hello"};
        MessageCodec.MessageWriter writer = new MessageCodec.MessageWriter();
        writer.writeBoolean(true).writeBoolean(false).writeByte((byte) -7).writeShort((short) 300)
                .writeInt(-123456).writeLong(1L << 40).writeFloat(2.5f).writeDouble(0.125d)
                .writeString("").writeString("hello");
        writer.writeObject(new MessageCodec.MessageWritable() {
            @Override
            public void writeTo(MessageCodec.MessageWriter output) throws java.io.IOException {
                output.writeInt(41).writeString("pin");
            }
        });
        byte[] raw = writer.finish();
        // The length field counts what follows it; the trailer counts the values, the object's own included.
        assertEquals(raw.length - 5, java.nio.ByteBuffer.wrap(raw, 1, 4).getInt());
        assertEquals(values.length + 3, java.nio.ByteBuffer.wrap(raw, raw.length - 4, 4).getInt());

        MessageCodec.MessageReader reader = MessageCodec.decode(raw);
        for (Object value : values) {
            assertEquals(value, reader.readValue());
        }
        final Object[] fields = new Object[2];
        assertEquals(true, reader.isObjectTag(reader.readTag()));
        reader.readObject(new MessageCodec.MessageCallback() {
            @Override
            public MessageCodec.MessageCallback handleMessage(MessageCodec.MessageReader input) {
                fields[0] = input.readValue();
                fields[1] = input.readValue();
                return this;
            }
        });
        assertArrayEquals(new Object[]{41, "pin"}, fields);
        // The count is used up: the trailer's own bytes are not read as values.
        assertNull(reader.readValue());

        // A trailer of 1 lets only the first of two values be read.
        byte[] two = new MessageCodec.MessageWriter().writeInt(1).writeInt(2).finish();
        two[two.length - 1] = 1;
        reader = MessageCodec.decode(two);
        assertEquals(1, reader.readValue());
        assertNull(reader.readValue());

        // A reply without the 0xef marker, or none, decodes to no reader.
        byte[] unmarked = Arrays.copyOf(raw, raw.length);
        unmarked[0] = 0;
        assertNull(MessageCodec.decode(unmarked));
        assertNull(MessageCodec.decode(null));
        // The empty payload is a valid message with no values.
        assertNull(MessageCodec.decode(MessageCodec.getEmptyPayload()).readValue());
    }
}
