/*
 * Pairs a byte array with a count of valid bytes, and offers static helpers that read
 * little-endian numbers from the start of an array and format bytes for logs.
 */
package com.sollalor.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayBuffer {

    public byte[] buffer;
    public int size;

    public ByteArrayBuffer(byte[] buffer, int size) {
        this.buffer = buffer;
        this.size = size;
    }

    public static int getLittleEndianInt(byte[] bytes) {
        // Masks each byte to stop sign extension and needs at least four bytes; {1,0,0,0} gives 1.
        return
                (bytes[0] & 0xff) |
                ((bytes[1] & 0xff) << 8) |
                ((bytes[2] & 0xff) << 16) |
                ((bytes[3] & 0xff) << 24);
    }

    public static long getLittleEndianLong(byte[] bytes) {
        long value = 0;
        ByteBuffer b = ByteBuffer.wrap(bytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // An empty array gives 0; a non-empty array shorter than eight bytes makes getLong throw
        // BufferUnderflowException.
        if(b.hasRemaining())
            value = b.getLong();
        return value;
    }

    public static String getDebugString(String msg, byte[] buf, int length){
        StringBuilder s = new StringBuilder();
        if(length<=0) {
            return msg + "[0]={}";
        }
        s.append(msg+"["+length+"]=");
        for (int i = 0; i < length; i++) {
            s.append(buf[i] + ",");
        }
        s.setLength(s.length() - 1);
        return s.toString();
    }
}
