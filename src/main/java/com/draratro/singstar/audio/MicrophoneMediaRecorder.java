package com.draratro.singstar.audio;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.draratro.singstar.Logger;
import com.draratro.singstar.jni.NativeCalls;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records with MediaRecorder into a pipe and reads the other end in packets of up to 512 bytes.
 * The packets carry the recorder's 3GPP output, not raw PCM samples.
 */
public class MicrophoneMediaRecorder implements MicrophoneRecorder {

    private String TAG = "MicrophoneAudioRecorder";

    /** Identifier for callback messages. */
    public static final int MICROPHONE_MESSAGE_ID = 0;

    /** Number of audio reads per amplitude check. */
    private final int iterationsPerSample = 2;

    /** Size, in bytes, of each audio read. */
    private final int BUFFER_READ_SIZE = 512;

    /** The audio recorder. */
    private MediaRecorder recorder = null;

    /** Flag telling whether recording is running. */
    private volatile boolean mRecording = false;

    /** Thread that controls the recording. */
    private Thread mRecordThread = null;

    /** The output stream to record audio out to. */
    private FileOutputStream os;

    private FileInputStream reader;


    /** Audio data handler for callback hand off. */
    private Handler mHandler;

    /** Sample size value for encoding. */
    private final int mAudioEncoding;

    /** Recording sample rate. */
    private final int mSampleRate;

    /** Recording channel (mono/stereo). */
    private final int mAudioChannel;

    /** Minimum buffer size for the recording format. */
    private final int mBufferSize;

    /** Start offset time. */
    private long mStartOffset = 0;

    /** AudioTrack for audio playback to speaker. */
    private AudioTrack audioTrack;

    /** Boolean for whether the audio is to be played out the device speaker. */
    private boolean speakerAudio = false;

    /** Maximum amplitude level found. */
    private final double maxAmplitude;

    /** Native calls object. */
    private NativeCalls nativeCalls;

    /** Context to connect recording back to. */
    private Context context;

    private LatencyAnalytics latencyAnalytics;

    /** Calculated maximum latency. */
    private long maxLatency;

    /** Application object. */
    private Application application;

    /** Indicate whether audio is being recorded. */
    private boolean recordAudio = false;

    private long startUpTime;

    private long startTime;

    /** Current packet index. */
    private int packetCounter;
    private long totalRead;


    /**
     * Microphone recording class that records through a MediaRecorder.
     *
     * Features:
     * <ul>
     * <li>Creates a MediaRecorder object for the required rate
     * <li>Reads the recorder output from a pipe in packets of up to 512 bytes and passes them to caller thread in a callback
     * </ul>
     * 
     * @param context
     *            the application context
     * @param sampleRate
     *            the sample rate to be used by the recorder
     * @param audioChannel
     *            the audio format
     * @param audioEncoding
     *            the encoding to be used
     * @param audioHandler
     *            the audio message handler for the callback events
     * @param application
     *            the app object
     */
    public MicrophoneMediaRecorder(Context context, int sampleRate, int audioChannel, int audioEncoding,
            Handler audioHandler, Application application) {
        this.context = context;
        mSampleRate = sampleRate;
        mAudioChannel = audioChannel;
        mAudioEncoding = audioEncoding;
        // Computed by AudioRecord for the given format. Here it only feeds getBufferSize() and
        // maxAmplitude; MediaRecorder is never given it.
        mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mAudioChannel, mAudioEncoding);
        mHandler = audioHandler;
        // About 23079.97 for any positive even length; see calculateMaxAmplitude.
        maxAmplitude = calculateMaxAmplitude(mBufferSize / 4);
        this.application = application;
        packetCounter = 0;
        totalRead = 0;
    }

    /**
     * Same as the main constructor, but packet numbering starts from packetCounter instead of 0.
     */
    public MicrophoneMediaRecorder(Context context, int sampleRate, int audioChannel, int audioEncoding,
            Handler audioHandler, int packetCounter, Application application) {
        this(context, sampleRate, audioChannel, audioEncoding, audioHandler, application);
        this.packetCounter = packetCounter;
    }

    /**
     * Calculates the maximum amplitude.
     * 
     * @param bufferSize
     *            the index (size) of the buffer to calculate the amplitude for
     * @return the maximum amplitude level
     */
    public double calculateMaxAmplitude(int bufferSize) {

        // Each byte 0x80 makes every short -32640, so the result is sqrt(32640² / 2) ≈ 23079.97
        // for any even positive size.
        byte maxBuffer[] = new byte[bufferSize];
        for (int i = 0; i < bufferSize; i++)
            maxBuffer[i] = Byte.MIN_VALUE;

        return updateAmplitude(maxBuffer, bufferSize);
    }

    /**
     * Gets the minimum buffer size for the recording format, in bytes.
     * 
     * @return the current buffer size in bytes
     */
    public int getBufferSize() {
        return mBufferSize;
    }

    /**
     * Sets STREAM_MUSIC to percent of its maximum, truncated: 0.5 of a maximum of 15 gives 7, and
     * 0.0 gives 0.
     */
    private void setAudioVolume(float percent) {

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get the current audio stream volume
        int prevDeviceVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        int streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int lowVolume = (int) (streamMaxVolume * percent);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, lowVolume, 0);

        audio.setMicrophoneMute(false);
    }

    @Override
    public void start() {

        try {
            // A thread left by an earlier stop() still stops and releases recorder on its way out;
            // it must end before recorder is replaced.
            if (mRecordThread != null && !mRecording) {
                mRecordThread.join();
            }
            setAudioVolume(0.00f);
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder. The
            // output file and prepare() follow later, on the recording thread. setAudioChannels(1)
            // records mono whatever mAudioChannel holds.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioSamplingRate(mSampleRate);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setAudioChannels(1);

            // Must be set before the thread starts, or its loop would not run.
            mRecording = true;

            // Start the thread to record audio
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudioData();
                }
            }, "AudioRecording Thread");
            mRecordThread.start();
        } catch (IllegalArgumentException ile) {
            System.out.printf(ile.getLocalizedMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }

    @Override
    public void resetCallback() {

    }

    @Override
    public int stop() {

        // Only clears the flag. The loop never blocks on the pipe, so it sees this on its next
        // pass.
        mRecording = false;

        return packetCounter;
    }

    @Override
    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public double getLastLevel() {
        return lastLevel;
    }

    @Override
    public double getMaxAmplitude() {
        return maxAmplitude;
    }

    private double lastLevel = 0;

    /**
     * Audio recorder main thread. Reads the recorder output from a pipe and passes it to the caller's handler as a byte buffer.
     * </p>
     * 
     * While recording the buffers of audio data are up to 512 bytes long.
     * 
     */
    private void recordAudioData() {
        try {
            Logger.Error(TAG, "started recording");

            // The recorder writes to one end of the pipe, this thread reads from the other.
            ParcelFileDescriptor[] fdPair = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor readFD = fdPair[0];
            ParcelFileDescriptor writeFD = fdPair[1];
            recorder.setOutputFile(writeFD.getFileDescriptor());

            reader = new FileInputStream(readFD.getFileDescriptor());

            recorder.prepare();

            recorder.start();

            int readCount = 0;
            while (mRecording) {

                // A fresh array each pass means a short read leaves the tail zero rather than
                // holding the previous packet.
                byte buffer[] = new byte[BUFFER_READ_SIZE];
                int readSize;

                // start time
                long timeBeforeRead = System.currentTimeMillis();

                // read() is only called when bytes are waiting, so it does not block. When none
                // are, the loop spins straight back without sleeping.
                final int avail = reader.available();

                if (avail > 0) {

                    // May return fewer than 512 bytes; only those are sent, while the level still
                    // uses the full 512-byte buffer.
                    readSize = reader.read(buffer);
                    Logger.Error(TAG, "Read buffer size: " + buffer.length);
                    // And end time
                    long timeAfterRead = System.currentTimeMillis();

                    // And the time taken.
                    long timeTakenForRead = timeAfterRead - timeBeforeRead;

                    // Unlike the AudioRecord path, the position is left at readSize after put(), so
                    // a receiver reading relatively must rewind first.
                    ByteBuffer sampleBuffer = ByteBuffer.allocate(readSize);
                    sampleBuffer.put(buffer, 0, readSize);

                    // Calculate and store the amplitude every few reads.
                    if (++readCount > iterationsPerSample) {
                        // True on every third packet, so lastLevel is refreshed once per three
                        // reads, always dividing by 512.
                        readCount = 0;
                        lastLevel = updateAmplitude(buffer, BUFFER_READ_SIZE);
                    }// endif iterations done reached

                    // Called directly, so the handler runs on this recording thread.
                    mHandler.handleMessage(Message.obtain(mHandler, MICROPHONE_MESSAGE_ID, new ByteBufferTime(sampleBuffer,
                            timeAfterRead, timeTakenForRead, packetCounter, mStartOffset)));

                    ++packetCounter;
                }
            }
            // Ended by stop(): the recorder is stopped, reset and released and the pipe closed.
            // MediaRecorder.stop() throws when no data has been recorded yet.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            reader.close();
            readFD.close();
            writeFD.close();
        } catch (IOException e) {
            // A failure creating the pipe, preparing or reading ends the thread after the recorder
            // is stopped, reset and released. stop() throws on a recorder that never started.
            e.printStackTrace();
            try {
                recorder.stop();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            recorder.reset();
            recorder.release();
        }
    }

    private class AmplitudeCalculateThread extends Thread {
        byte[] buffer;
        int readSize;

        AmplitudeCalculateThread(byte buffer[], int readSize) {
            this.buffer = buffer;
            this.readSize = readSize;
        }

        @Override
        public void run() {
            lastLevel = updateAmplitude(buffer, readSize);
        }
    }

    /**
     * Updates the amplitude.
     * 
     * @param buffer
     *            the audio buffer to process
     * @param readSize
     *            the readSize to calculate amplitude for
     * @return the current amplitude
     */
    public double updateAmplitude(byte buffer[], int readSize) {

        double acc = 0;
        short[] shorts = new short[buffer.length / 2];

        // Convert the bytes to little endian shorts.
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

        for (int i = 0; i < shorts.length; i++) {
            acc += (shorts[i] * shorts[i]);
        }

        if (readSize > 0) {
            return Math.sqrt(acc / readSize);
        } else {
            return lastLevel;
        }
    }

    @Override
    public boolean setOption(String optionName, String optionValue) {
        return false;
    }

    @Override
    public String getOption(String optionName) {
        return new String();
    }

}
