/*
 * Holds a public short array alongside a separate size count.
 */
package com.sollalor.util;

public class ShortArrayBuffer {
    public short[] buffer;
    public int size;

    public ShortArrayBuffer(short[] buffer, int size) {
        this.buffer = buffer;
        this.size = size;
    }
}
