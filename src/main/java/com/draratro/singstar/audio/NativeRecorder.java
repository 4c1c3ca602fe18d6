package com.draratro.singstar.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

import com.draratro.singstar.Logger;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Provides a Java wrapper around the native audio recording engine.
 */
public final class NativeRecorder {
    /** Debug tag used to identify Logcat entries. */
    private static final String TAG = "NativeRecorder";

    /** Number of output sample buffers to allocate. */
    private static final int OUTPUT_RING_BUFFERS = 8;

    /** Array list in which the output sample buffers are stored. */
    private ArrayList<ByteBuffer> m_buffers = new ArrayList<ByteBuffer>();

    /**
     * Initialise the microphone input engine.
     *
     * @param context
     *            The application context.
     *
     * @return Always true.
     */
    public final boolean initialise(final Context context) {
        // Grab the native sample rate of the device in use at present.
        AudioManager audioManager
            = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The field is static, so Field.get ignores this target and null is enough.
        Object propObject = null;
        String value;

        // Reflection lets this run on releases before API 17. Any failure there, such as a missing
        // field or method, falls back to 16 kHz.
        try
        {
            // Attempt to access the audio output property, using API 17 methods.
            final String propertyName =
                    (String)audioManager.getClass().getField(
                        "PROPERTY_OUTPUT_SAMPLE_RATE").get(propObject);
            final Class<?>[] types = {String.class};
            final Method method =
                audioManager.getClass().getMethod("getProperty", types);

            // Read the native output sample rate as a string.
            value = (String)method.invoke(audioManager, propertyName);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception thrown while obtaining API17 calls - "
                + "Resorting to default values (16kHz input, 512 samples), "
                + "which may degrade performance.");

            // Default to a sample rate of 16kHz.
            value = "16000";
        }

        // getProperty can return null, and then 16000 stays. A non-numeric string would make
        // parseInt throw NumberFormatException.
        int nativeSampleRate = 16000;
        if (value != null)
        {
            nativeSampleRate = Integer.parseInt(value);
        }

        // Determine a suitable recording buffer size.
        final int recorderBufferSizeInBytes = AudioRecord.getMinBufferSize(
                    nativeSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
        // A quarter of the minimum buffer size in bytes; for example, a minimum of 3840 bytes
        // gives 960. If getMinBufferSize returns a negative error code, the value passed on is
        // negative too.
        final int recordSize = recorderBufferSizeInBytes / 4;

        Log.i(TAG, "Native output data sample rate: " + nativeSampleRate);
        Log.i(TAG, "Native output sample buffer size: " + recordSize);

        // Store the determined values in the JNI.
        setNativeAudioParams(nativeSampleRate, recordSize);

        // Initialise the recording engine.
        final int error = initEngine();
        // The result code is only logged. initialise goes on and returns true whatever initEngine
        // reports.
        Log.i(TAG, "Audio initialisation returned " + error);

        // Size in bytes of each output sample buffer.
        final int bytesPerBuffer = 512;

        // Now create the output sample buffers and add them to a list.
        for (int i = 0; i < OUTPUT_RING_BUFFERS; ++i)
        {
            // Allocate a buffer off of the native heap.
            final ByteBuffer buf;
            // Direct buffers have a fixed native address, so JNI code can read and write them
            // without copying through the Java heap.
            buf = ByteBuffer.allocateDirect(bytesPerBuffer);
            // m_buffers holds the same buffer objects handed to setBuffers, so they stay reachable
            // for as long as this object lives.
            m_buffers.add(buf);
        }

        // Register the buffers in the JNI.
        setBuffers(m_buffers);

        return true;
    }

    /**
    * @brief Callback used to provide the application with recorded input
    *        samples.
    */
    public interface NativeCallback {
        /**
         * Receives one filled buffer together with a level value for it.
         */
        void handleAudioData(ByteBuffer data, float level);
    }

    public static native void setOutputSampleRate(int sampleRate);

    /**
     * Static, so there is a single callback slot for the whole process rather than one per
     * instance.
     */
    public static native void setCallback(NativeCallback callback);
    public static native long startRecording();
    public static native int stopRecording();
    public static native int release();

    /**
     * Allows an option to be adjusted.
     *
     * @param name
     *            The name of the option.
     * @param value
     *            The new value to be applied.
     * @return Returns true if the option was successfully set.
     */
    public static native boolean setOption(final String name,
                                           final String value);

    /**
     * Obtains the contents of a specified option.
     *
     * @param name
     *            The name of the option.
     * @return The option value, as a String.
     */
    public static native String getOption(final String name);

    /**
     * Determines if we are currently recording.
     *
     * @return True if recording, false otherwise.
     */
    public static native boolean isRecording();

    /**
     * Loads the native library.
     *
     * @return True if the library was loaded successfully, false otherwise.
     *
     * @brief Load the native library.
     */
    public static boolean loadNativeLibrary()
    {
        Log.i(TAG, "Attempting to load the native library.");
        boolean success = false;
        try
        {
            // Maps to libnativejni.so. This must succeed before any native method in this class is
            // called, or that call throws UnsatisfiedLinkError.
            System.loadLibrary("nativejni");
            success = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            // The failure is reported only through the return value and is not rethrown.
            Logger.Error(TAG, "Native library load failed.");
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Initialise the audio recording engine.
     *
     * @return The result code of the initialisation.
     */
    private static native int initEngine();

    /**
     * Sets the input data sample rate and buffer size.
     *
     * @param sampleRate The desired sample rate (e.g. 16000 for 16kHz).
     * @param bufferSize The desired output data buffer size.
     */
    private static native void setNativeAudioParams(final int sampleRate,
                                                    final int bufferSize);

    /**
     * Stores output buffer information in the JNI.
     *
     * @param array The array containing the output buffers.
     */
    private static native void setBuffers(
            final ArrayList<ByteBuffer> array);
}
