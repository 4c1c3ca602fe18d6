/*
 * Callback contract for choosing a microphone colour by index, returning a boolean.
 */
package com.draratro.singstar;

public interface MicColorState {
    boolean chooseMicColour(int index);
}
