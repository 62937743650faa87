/*
 * Wraps a byte array whose length the connection takes from the frame header. Its accessors read
 * and write big-endian ints and shorts, raw byte ranges and strings at given offsets. The
 * constructor only allocates; the connection fills data directly.
 */
package unnamed;

/**
 * 一个消息包：第0字节起是消息码，第4字节起是正文长度，正文从第8字节开始。
 * 整数和短整数都按高字节在前存放。
 */
public final class MessagePacket {
    public byte[] data;

    public MessagePacket(int size) {
        this.data = new byte[size];
    }

    public int size() {
        return this.data.length;
    }

    public void setInt(int offset, int value) {
        // Writes the high byte first: 258 becomes 00 00 01 02.
        this.data[offset] = (byte) (value >> 24);
        this.data[offset + 1] = (byte) (value >> 16);
        this.data[offset + 2] = (byte) (value >> 8);
        this.data[offset + 3] = (byte) value;
    }

    public void setShort(int offset, short value) {
        this.data[offset] = (byte) (value >> 8);
        this.data[offset + 1] = (byte) value;
    }

    public void setBytes(int offset, byte[] src, int length) {
        System.arraycopy(src, 0, this.data, offset, length);
    }

    public int getInt(int offset) {
        return (this.data[offset] & 0xFF) << 24 | (this.data[offset + 1] & 0xFF) << 16
                | (this.data[offset + 2] & 0xFF) << 8 | (this.data[offset + 3] & 0xFF);
    }

    public short getShort(int offset) {
        // Masking before shifting avoids sign extension, and the cast back makes bytes FF FE read
        // as -2.
        return (short) ((this.data[offset] & 0xFF) << 8 | (this.data[offset + 1] & 0xFF));
    }

    public byte getByte(int offset) {
        return this.data[offset];
    }

    public void getBytes(int offset, byte[] dest, int length) {
        System.arraycopy(this.data, offset, dest, 0, length);
    }

    /**
     * @return 从offset开始、length字节的unicode串（低字节在前）
     * @see UiHelper#toUnicodeBytes(String)
     */
    public String getString(int offset, int length) {
        byte[] chars = new byte[length];
        getBytes(offset, chars, length);
        return UiHelper.unicodeBytesToString(chars, 0, length);
    }

    /** @return 从offset开始、以'\0'结尾的c字符串 */
    public String getCString(int offset) {
        return UiHelper.readCString(this.data, offset);
    }

    /** @return offset处的整数所指位置上的c字符串 */
    public String getCStringAt(int offset) {
        // The int at offset is itself the position of the string, so data must extend that far.
        return getCString(getInt(offset));
    }

    /** @return offset处c字符串的字节数，含结尾的'\0' */
    public int getLength(int offset) {
        int end = offset;
        while (end < this.data.length && this.data[end] != 0) {
            ++end;
        }
        // Counts the terminator even when none is found before the array ends: for bytes a, b, 0
        // at offset it returns 3.
        return end - offset + 1;
    }

    /** @return 长length字节的定长字段中的c字符串 */
    public String getFixedString(int offset, int length) {
        // Copying into a field-sized array keeps the read within the field's length.
        byte[] field = new byte[length];
        getBytes(offset, field, length);
        return UiHelper.readCString(field, 0);
    }
}
