package com.draratro.singstar.audio;

/**
 * Contract for a microphone source whose audio arrives in messages tagged MICROPHONE_MESSAGE_ID.
 * Callers can also read input levels, where negative amplitude means silence, and get or set named
 * options as plain strings. Whether a name or value is valid depends on the implementation.
 */
public interface MicrophoneRecorder {

    /** The MessageID that indicates that this message contains audio data. */
    public static final int MICROPHONE_MESSAGE_ID = 0x101;

    /**
     * Start recording.
     */
    public void start();

    /**
     * Stop recording.
     */
    public int stop();

    /**
     * Gets the current microphone amplitude as a normalised amplitude.
     * Negative values are used to show incoming silence.
     *
     * @return Microphone amplitude.
     */
    public double getMaxAmplitude();

    /**
     * Gets the last detection in microphone amplitude level, which is updated
     * after input has stopped.
     *
     * @return The amount of amplitude last detected.
     */
    public double getLastLevel();

    /**
     * Resets the microphone handler callback.
     */
    public void resetCallback();

    /**
     * Determines if the recordingthread is currently running.
     *
     * @return True if recording is active, false otherwise.
     */
    public boolean isRecording();

    /**
     * Allows an option to be adjusted
     *
     * @param name The name of the option.
     * @param value The new value to be applied.
     * @return Returns true if the option was successfully set.
     */
    public boolean setOption( String name, String value );

    /**
     * Obtains the contents of a specified option.
     *
     * @param name The name of the option.
     * @return The option value, as a String.
     */
    public String getOption( String name );
}
