/*
 * Declares getNextPts, which takes a long delta and returns a long, plus clear.
 */
package com.sollalor.util;

public interface IPtsGenerator {
    public long getNextPts(long delta);
    public void clear();
}
