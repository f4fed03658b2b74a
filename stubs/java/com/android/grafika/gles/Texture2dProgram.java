/*
 * Stand-in for Grafika's Texture2dProgram (com.android.grafika.gles), not served by any package
 * registry. A plain stand-in: it names the program type and compiles nothing.
 */
package com.android.grafika.gles;

public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_EXT
    }

    private final ProgramType programType;

    public Texture2dProgram(ProgramType programType) {
        this.programType = programType;
    }

    public ProgramType getProgramType() {
        return programType;
    }
}
