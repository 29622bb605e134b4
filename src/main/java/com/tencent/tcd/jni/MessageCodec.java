/*
 * Binary message format shared with native code. A message is a marker byte, then a big-endian int
 * with the number of bytes that follow, then a run of entries, each a one-byte type tag plus its
 * value, and finally an int with the entry count. MessageWriter builds a message, and finish seals
 * the length and the count. MessageReader takes the count from the tail, skips the header, and
 * returns entries in order until the count runs out. MessageWritable lets an object write nested
 * entries, and MessageCallback lets a handler read them.
 */
package com.tencent.tcd.jni;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MessageCodec {
    /**
     * Nine bytes: the marker, a zero length field and a zero entry count; the same array is
     * returned to every caller.
     */
    private static byte[] emptyPayload = new byte[]{(byte) 0xef, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Returns null for a null array or one whose first byte is not the marker; otherwise the
     * reader takes its entry count from the last four bytes.
     */
    public static MessageReader decode(byte[] raw) throws IOException {
        if (raw != null && raw[0] == (byte) 0xef) {
            return new MessageReader(raw);
        } else {
            return null;
        }
    }

    public static byte[] getEmptyPayload() {
        return emptyPayload;
    }

    public static class MessageWriter {
        private ByteArrayOutputStream buffer;
        private DataOutputStream out;
        /**
         * Number of entries written: one for each write call, with writeObject counting itself
         * plus whatever its object writes.
         */
        private int count = 0;

        public MessageWriter() throws IOException {
            this.buffer = new ByteArrayOutputStream();
            this.out = new DataOutputStream(this.buffer);
            // Marker byte, then a zero placeholder for the length that patchLength fills in.
            this.out.writeByte((byte) 0xef);
            this.out.writeInt(0);
        }

        /**
         * Stores, big-endian in bytes 1 to 4, the byte count after the marker and the length
         * field; a message with one int entry is 14 bytes (5 header, 5 entry, 4 count), so 9 is
         * stored.
         */
        private void patchLength(byte[] raw) {
            int size = raw.length - 4 - 1;
            raw[1] = (byte)((size >> 24) & 0xff);
            raw[2] = (byte)((size >> 16) & 0xff);
            raw[3] = (byte)((size >> 8) & 0xff);
            raw[4] = (byte)(size & 0xff);
        }

        public MessageWriter writeBoolean(boolean v) throws IOException {
            this.count++;
            this.out.writeByte(0);
            // True is written as 0x31 and false as 0x30; the reader treats only 0x31 as true.
            this.out.writeByte(v ? 0x31 : 0x30);
            return this;
        }

        public MessageWriter writeByte(byte v) throws IOException {
            this.count++;
            this.out.writeByte(1);
            this.out.writeByte(v);
            return this;
        }

        public MessageWriter writeShort(short v) throws IOException {
            this.count++;
            this.out.writeByte(3);
            this.out.writeShort(v);
            return this;
        }

        public MessageWriter writeInt(int v) throws IOException {
            this.count++;
            this.out.writeByte(4);
            this.out.writeInt(v);
            return this;
        }

        public MessageWriter writeLong(long v) throws IOException {
            this.count++;
            this.out.writeByte(6);
            this.out.writeLong(v);
            return this;
        }

        public MessageWriter writeFloat(float v) throws IOException {
            this.count++;
            this.out.writeByte(5);
            this.out.writeFloat(v);
            return this;
        }

        public MessageWriter writeDouble(double v) throws IOException {
            this.count++;
            this.out.writeByte(7);
            this.out.writeDouble(v);
            return this;
        }

        /**
         * The string's UTF-8 bytes are preceded by their byte length, so héllo stores 6, not 5; a
         * null v throws NullPointerException.
         */
        public MessageWriter writeString(String v) throws IOException {
            this.count++;
            this.out.writeByte(8);
            byte[] raw = v.getBytes("UTF-8");
            this.out.writeInt(raw.length);
            this.out.write(raw);
            return this;
        }

        /**
         * Tag 9 counts as one entry, and the object's own writes add theirs, so an object that
         * writes two ints raises count by 3.
         */
        public MessageWriter writeObject(MessageWritable v) throws IOException {
            this.count++;
            this.out.writeByte(9);
            v.writeTo(this);
            return this;
        }

        /**
         * Appends the entry count, patches the length and closes the streams; each call appends
         * another count, so a writer is finished once, after all its writes.
         */
        public byte[] finish() throws IOException {
            this.out.writeInt(count);
            this.out.flush();
            byte[] raw = this.buffer.toByteArray();
            this.patchLength(raw);
            this.out.close();
            this.buffer.close();
            return raw;
        }
    }

    public static class MessageReader {
        private ByteArrayInputStream buffer;
        private DataInputStream input;
        private int remaining;

        /**
         * remaining comes from the trailing count; the marker and the length field are read and
         * discarded.
         */
        public MessageReader(byte[] raw) throws IOException {
            this.remaining = readIntAt(raw, raw.length - 4);
            this.buffer = new ByteArrayInputStream(raw);
            this.input = new DataInputStream(this.buffer);
            this.input.readByte();
            this.input.readInt();
        }

        /**
         * Assembles a big-endian int; masking each shifted byte drops sign extension, so the bytes
         * 00 00 01 FF give 511 rather than a negative number.
         */
        private int readIntAt(byte[] raw, int off) {
            int v = 0;
            v |= raw[off] << 24 & 0xff000000;
            v |= raw[off + 1] << 16 & 0xff0000;
            v |= raw[off + 2] << 8 & 0xff00;
            v |= raw[off + 3] & 0xff;
            return v;
        }

        /**
         * Reads a tag byte and then its value; the tag byte is consumed even when the count is
         * used up and null is returned.
         */
        public Object readObject() {
            try {
                return this.readTyped(this.input.readByte());
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        public Object readValue() {
            return readObject();
        }

        public byte readTag() {
            try {
                return this.input.readByte();
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        public boolean isObjectTag(byte tag) {
            return tag == 9;
        }

        /**
         * Tags 0xff and 10 are recognised here, but MessageWriter never writes them.
         */
        public boolean isNullTag(byte tag) {
            return tag == (byte) 0xff;
        }

        public boolean isListTag(byte tag) {
            return tag == 10;
        }

        /**
         * Each call uses up one entry of remaining, and once it reaches zero every call returns
         * null without reading. A tag with no case, such as 9 or 0xff, also returns null, using up
         * an entry but no bytes.
         */
        public Object readTyped(byte tag) {
            try {
                if (this.remaining > 0) {
                    this.remaining--;
                    switch (tag) {
                        case 0:
                            return this.input.readByte() == 0x31;
                        case 1:
                            return this.input.readByte();
                        case 3:
                            return this.input.readShort();
                        case 4:
                            return this.input.readInt();
                        case 6:
                            return this.input.readLong();
                        case 5:
                            return this.input.readFloat();
                        case 7:
                            return this.input.readDouble();
                        case 8:
                            // A zero length returns the empty string without reading further.
                            int len = this.input.readInt();
                            if (len == 0) {
                                return "";
                            }
                            byte[] raw = new byte[len];
                            this.input.read(raw, 0, raw.length);
                            return new String(raw);
                    }
                }
                return null;
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        /**
         * Uses up one entry and lets callback read the nested values from this reader; the
         * callback's return value is ignored.
         */
        public void readObject(MessageCallback callback) {
            if (this.remaining > 0) {
                this.remaining--;
                callback.handleMessage(this);
            }
        }

        /**
         * Reads a raw four-byte int with no tag and leaves remaining unchanged.
         */
        public int readInt() {
            try {
                return this.input.readInt();
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        }

        // 不声明受检异常地重新抛出
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The declared return type lets callers write throw rethrowUnchecked(e) so the
            // compiler sees control end there; the cast to T is erased, so checked exceptions such
            // as EOFException escape without being declared.
            throw (T) thrown;
        }
    }

    /**
     * Implemented by types passed to writeObject; writeTo writes their fields as ordinary entries
     * on the given writer.
     */
    public interface MessageWritable {
        void writeTo(MessageWriter output) throws IOException;
    }

    public interface MessageCallback {
        MessageCallback handleMessage(MessageReader input);
    }
}
