package com.draratro.singstar.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratro.singstar.wga.AnalyticsPacketGenerator;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * MicrophoneRecorder implementation that calls into native methods to do the record rather than Java AudioRecord functions to read from the microphone.
 */
public final class MicrophoneNativeRecorder implements MicrophoneRecorder, NativeRecorder.NativeCallback {

    /** Tag used for log msgs. */
    private static final String TAG = "MicrophoneNativeRecorder";
    /** Number of recent amplitude samples the current amplitude is taken from (the largest of them). */
    private static final int AMPLITUDE_BUFFERS = 4;
    /** The {@link Handler} used to post messages when new raw audio is available. */
    private Handler m_packetHandler;
    /** Amplitude of the last read amplitude value. */
    private float m_lastAmplitude;
    /** Current maximum amplitude value. */
    private float m_maxAmplitude = 23080.0f;
    /** Buffers to calulate amplitude values across. */
    private final float[] m_amplitudeBuffer = new float[AMPLITUDE_BUFFERS];
    /** Current position in the {@link #m_amplitudeBuffer}. */
    private int m_ampBufferIndex;
    /** Current packet index to increment per packet. */
    private int m_totalPackets;
    /** Offset, in microseconds, for the first audio packet. */
    private long m_startOffsetTimeUs;
    /** Used to track latency. */
    private long m_lastReadTimeMs;
    /** Time, in ms, as recorded by the JVM when recording started. */
    private long m_analyticsStartTime;
    /** Startup time for latency analytics. */
    private long m_analyticsStartUpTime;
    /** {@link AnalyticsPacketGenerator} used to log WGA info as part of the mic recording. */
    private AnalyticsPacketGenerator m_packetGenerator;
    /** Used to calculate our latency. */
    private LatencyAnalytics m_latencyAnalytics;
    /** Debug tone flag, not used during processing. */
    private boolean m_debugToneOn;
    /** Used to initialise and stop native background microphone thread. */
    private NativeRecorder m_nativeRecorder;

    /**
     * Constructor. Used to create a microphone recorder. If the main native library isn't loaded this will not work. Call {@link #nativeLibraryAvailable()} beforehand to check this.
     *
     * @param context           current {@link Context}.
     * @param packetGenerator   {@link AnalyticsPacketGenerator} used to control analytics outputs from recording.
     * @param audioHandler      {@link Handler} used to post new audio messages to.
     * @param outputSampleRateHz required output sample rate, in Hz.
     */
    public MicrophoneNativeRecorder(Context context, AnalyticsPacketGenerator packetGenerator, Handler audioHandler, int outputSampleRateHz) {
        m_nativeRecorder = new NativeRecorder();
        m_nativeRecorder.initialise(context);
        NativeRecorder.setCallback(this);
        NativeRecorder.setOutputSampleRate(outputSampleRateHz);

        m_packetGenerator = packetGenerator;
        m_packetHandler = audioHandler;
    }

    /**
     * Checks if all the native libraries required are available and loads them up.
     *
     * @return <code>true</code> if it has successfully loaded the libraries reuqired to do native microphone recording.
     */
    public static boolean nativeLibraryAvailable() {
        return NativeRecorder.loadNativeLibrary();
    }

    /**
     * synchronized pairs with the block in handleAudioData that reads m_analyticsStartTime and
     * m_analyticsStartUpTime on the native thread.
     */
    @Override
    public synchronized void start() {
        // Start the recording for the native record
        m_analyticsStartTime = System.nanoTime() / 1000000;
        // Dividing by 1000 gives the µs offset, and by another 1000 the ms seed for
        // m_lastReadTimeMs. The first packet's gap is measured from it against System.nanoTime(),
        // so both must share that scale.
        m_startOffsetTimeUs = NativeRecorder.startRecording() / 1000;
        m_lastReadTimeMs = m_startOffsetTimeUs / 1000;
        m_analyticsStartUpTime = (System.nanoTime() / 1000000) - m_analyticsStartTime;
    }

    /**
     * If no packet arrived since start(), no analytics exist and no end-of-audio message is sent.
     * m_totalPackets is not reset, so the count spans every start() on this instance.
     */
    @Override
    public int stop() {
        Log.i(TAG, "Stopping");

        NativeRecorder.stopRecording();
        if (m_latencyAnalytics != null) {
            m_latencyAnalytics.calculateAnalytics();
            m_packetGenerator.generateEndOfAudioMessage(m_latencyAnalytics);
            // Drop the latency analytics so a restarted recording creates new ones
            m_latencyAnalytics = null;
        }

        NativeRecorder.release();
        return m_totalPackets;
    }

    @Override
    public boolean isRecording() {
        return NativeRecorder.isRecording();
    }

    @Override
    public final double getLastLevel() {
        return m_lastAmplitude;
    }

    @Override
    public final double getMaxAmplitude() {
        return m_maxAmplitude;
    }

    @Override
    public final void handleAudioData(ByteBuffer sampleBuffer, float bufferAmplitude) {
        // Reset the buffer position
        ((Buffer) sampleBuffer).position(0);

        // Ring of the last four buffer amplitudes; m_lastAmplitude is their maximum. Example: 10,
        // 50, 20, 30 then 5 still gives 50 until the 50 is overwritten. Slots read 0 until the
        // ring has filled.
        m_amplitudeBuffer[m_ampBufferIndex++] = bufferAmplitude;
        if (m_ampBufferIndex >= AMPLITUDE_BUFFERS) {
            m_ampBufferIndex = 0;
        }
        m_lastAmplitude = 0.0f;
        for (int i = 0; i < AMPLITUDE_BUFFERS; i++) {
            if (m_amplitudeBuffer[i] > m_lastAmplitude) {
                m_lastAmplitude = m_amplitudeBuffer[i];
            }
        }

        // Set up latency tracked when handling the first packet
        if (m_latencyAnalytics == null) {
            // Synchronised with start() so the start times read here are the ones it wrote. The
            // format figures are fixed and do not follow outputSampleRateHz.
            synchronized (this) {
                m_latencyAnalytics = new LatencyAnalytics(512, m_analyticsStartUpTime, m_analyticsStartTime,
                        16000, 512, AudioFormat.ENCODING_PCM_16BIT, false, false, false);
            }

            // Rename this thread's name to be something meaningful.
            Thread.currentThread().setName("Native Audio Worker Thread");
        }

        // Calculate and log latency analytics as the time since the previous callback.
        long timeAfterRead = (System.nanoTime() / 1000000);
        // The gap since the previous callback, or since recording started, not the duration of a
        // read.
        long timeTakenForRead = timeAfterRead - m_lastReadTimeMs;

        m_latencyAnalytics.updateLatencyFigures();
        m_latencyAnalytics.logPacket((int) timeTakenForRead);

        // Send the message for this packet to the listener thread
        m_packetHandler.handleMessage(Message.obtain(m_packetHandler, MICROPHONE_MESSAGE_ID, new ByteBufferTime(
                sampleBuffer, timeAfterRead, timeTakenForRead, m_totalPackets, m_startOffsetTimeUs)));

        m_totalPackets++;
        // Updated after the handler returns. Since handleMessage runs here synchronously, the next
        // gap includes the handler's time.
        m_lastReadTimeMs = timeAfterRead;

        // Store the max amplitude of the buffer.
        if (m_lastAmplitude > m_maxAmplitude) {
            // Starts at 23080, about the level calculateMaxAmplitude gives in the
            // AudioRecord-based recorders, and only ever rises.
            m_maxAmplitude = m_lastAmplitude;
        }

        // 40 ms or more between callbacks is logged as an error, 26–39 ms as a warning.
        if (timeTakenForRead >= 40) {
            Log.e(TAG, "Latency: " + timeTakenForRead + "ms");
        } else if (timeTakenForRead > 25) {
            Log.w(TAG, "Latency: " + timeTakenForRead + "ms");
        }
    }

    @Override
    public final boolean setOption(String optionName, String optionValue) {
        return NativeRecorder.setOption(optionName, optionValue);
    }

    @Override
    public String getOption(String optionName) {
        return NativeRecorder.getOption(optionName);
    }

    @Override
    public void resetCallback() {

    }
}
