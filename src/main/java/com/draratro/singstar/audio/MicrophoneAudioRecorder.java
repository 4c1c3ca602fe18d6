package com.draratro.singstar.audio;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratro.singstar.Logger;
import com.draratro.singstar.jni.NativeCalls;
import com.draratro.singstar.mic.MicStartupErrorCallback;
import com.draratro.singstar.wga.AnalyticsPacketGenerator;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the microphone with AudioRecord on a dedicated thread and hands each 512-byte read to the
 * handler as a ByteBufferTime, numbering packets with packetCounter.
 */
public class MicrophoneAudioRecorder implements MicrophoneRecorder {

	private String TAG = "MicrophoneAudioRecorder";

	/** Identifier for callback messages. */
	public static final int MICROPHONE_MESSAGE_ID = 0;

	/** Number of audio reads per amplitude check. */
	private final int iterationsPerSample = 2;

	/** Size, in bytes, of each audio read. */
	private final int BUFFER_READ_SIZE = 512;

	/** The audio recorder. */
	private AudioRecord mRecorder = null;

	/** Flag telling whether recording is running. */
	private volatile boolean mRecording = false;

	/** Thread that controls the recording. */
	private Thread mRecordThread = null;

	/** The output stream to record audio out to. */
	private FileOutputStream os;

	/** Audio data handler for callback hand off. */
	private Handler mHandler;

	/** Sample size value for encoding. */
	private final int mAudioEncoding;

	/** Recording sample rate. */
	private final int mSampleRate;

	/** Recording channel (mono/stereo). */
	private final int mAudioChannel;

	/** Minimum buffer size for the recorder. */
	private final int mBufferSize;

	/** Start offset time. */
	private long mStartOffset = 0;

	/** AudioTrack for audio playback to speaker. */
	private AudioTrack audioTrack;

	/** Boolean for whether the audio is to be played out the device speaker. */
	private boolean speakerAudio = false;

	/** Last read level. */
	private double lastLevel = 0;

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

	/** True if the device should use Noise Suppression. */
	private boolean noiseSuppressor = false;

	/** True if the device should use Echo Cancelling. */
	private boolean acousticEchoCanceller = false;

	/** True if the device should use Gain Control. */
	private boolean automaticGainControl = false;

	private boolean throwException = true;

	private long startUpTime;

	private long startTime;

	/** Packet WGA logging generation. */
	private AnalyticsPacketGenerator packetGenerator;

	private int packetCounter;

	private MicStartupErrorCallback micErrorCallback;

	private long totalRead;

	/**
	 * Microphone audio recording class that handles all microphone interactions.
	 * 
	 * Features:
	 * <ul>
	 * <li>Creates an audioRecord object for the required format and rate
	 * <li>Reads packets of 512 bytes and passes them to caller thread in a callback
	 * </ul>
	 * 
	 * @param packetGenerator
	 *            packet analytics object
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
	 * @param micErrorCallback
	 *            callback notified when the microphone fails to start
	 */
	public MicrophoneAudioRecorder(AnalyticsPacketGenerator packetGenerator, Context context, int sampleRate, int audioChannel,
			int audioEncoding, Handler audioHandler, Application application, MicStartupErrorCallback micErrorCallback) {
		this.packetGenerator = packetGenerator;
		this.context = context;
		mSampleRate = sampleRate;
		mAudioChannel = audioChannel;
		mAudioEncoding = audioEncoding;
		mBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mAudioChannel, mAudioEncoding);
		mHandler = audioHandler;
		// A positive even length always gives about 23079.97 (see calculateMaxAmplitude). A
		// negative error code from getMinBufferSize gives 0 here, since -2 / 4 == 0 and an empty
		// buffer returns lastLevel, which is still 0.
		maxAmplitude = calculateMaxAmplitude(mBufferSize / 4);
		this.application = application;
		packetCounter = 0;
		totalRead = 0;
		this.micErrorCallback = micErrorCallback;
	}

	/**
	 * Same as the main constructor, but packet numbering starts from packetCounter instead of 0,
	 * for example from the count an earlier stop() returned.
	 */
	public MicrophoneAudioRecorder(AnalyticsPacketGenerator packetGenerator, Context context, int sampleRate, int audioChannel,
			int audioEncoding, Handler audioHandler, int packetCounter, Application application, MicStartupErrorCallback micErrorCallback) {
		this(packetGenerator, context, sampleRate, audioChannel, audioEncoding, audioHandler, application, micErrorCallback);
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

		// Every byte is 0x80, so each little-endian short is 0x8080 = -32640. updateAmplitude
		// divides by the byte count, giving sqrt(32640² / 2) ≈ 23079.97 for any even positive
		// size. An odd size leaves the last byte out of the sum but counts it in the divisor.
		byte maxBuffer[] = new byte[bufferSize];
		for (int i = 0; i < bufferSize; i++)
			maxBuffer[i] = Byte.MIN_VALUE;

		return updateAmplitude(maxBuffer, bufferSize);
	}

	/**
	 * Gets the minimum buffer size of the recorder, in bytes.
	 * 
	 * @return the current buffer size in bytes
	 */
	public int getBufferSize() {
		return mBufferSize;
	}

	private void setAudioVolume(float percent) {

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Get the current audio stream volume
		int currentStreamVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

		int streamMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int lowVolume = (int) (streamMaxVolume * percent);

		audio.setMode(AudioManager.MODE_IN_CALL);

		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, lowVolume, 0);

		audio.setMicrophoneMute(true);
	}

	@Override
	public void start() {

		// An IllegalArgumentException from the AudioRecord constructor or an IllegalStateException
		// from startRecording() ends start() before mRecording is set, so no recording thread is
		// created.
		try {
			// A thread left by an earlier stop() may still be reading; it must end before
			// mRecorder, latencyAnalytics and mRecording are set anew.
			if (mRecordThread != null && !mRecording) {
				mRecordThread.join();
			}

			// Create the audio recorder.
			final int finalBufferSize = mBufferSize;

			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mAudioChannel, mAudioEncoding, finalBufferSize);

			Logger.Error(TAG, "Starting audio setup");
			// Set up enhanced capabilities if available.

			maxLatency = 0;

			totalRead = 0;

			// Each effect sits in its own try, so a failure in one does not skip the others or
			// abort start(). The three flags are passed to LatencyAnalytics.
			try {
				if (NoiseSuppressor.isAvailable()) {
					noiseSuppressor = true;
					NoiseSuppressor ns = NoiseSuppressor.create(mRecorder.getAudioSessionId());
					// An effect that was created but is not enabled is released again and its flag
					// cleared. The echo canceller below is handled the same way.
					if (!ns.getEnabled()) {
						ns.release();
						noiseSuppressor = false;
					}
				}
			} catch (Throwable t) {
			}

			try {
				if (AcousticEchoCanceler.isAvailable()) {
					acousticEchoCanceller = true;
					AcousticEchoCanceler ec = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());

					if (!ec.getEnabled()) {
						ec.release();
						acousticEchoCanceller = false;
					}
				}
			} catch (Throwable t) {
			}

			try {
				// Unlike the two effects above, this flag is set from availability alone and
				// getEnabled() is not checked.
				if (AutomaticGainControl.isAvailable()) {
					automaticGainControl = true;
					AutomaticGainControl gc = AutomaticGainControl.create(mRecorder.getAudioSessionId());
				}
			} catch (Throwable t) {
			}
			// Play the audio track if enabled
			if (speakerAudio) {
				audioTrack.play();
			}

			// Start the recording.
			mStartOffset = System.nanoTime() / 1000;
			// startTime is in ms and mStartOffset in µs, both from System.nanoTime(). Taking
			// startTime just before startRecording() makes startUpTime the time, in ms, that call
			// blocked.
			startTime = System.nanoTime() / 1000000;
			mRecorder.startRecording();
			startUpTime = (System.nanoTime() / 1000000) - startTime;
			// Must be true before the thread starts, or its loop would exit at once.
			mRecording = true;

			// Start the thread to record audio
			mRecordThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Urgent audio priority keeps reads ahead of the recorder, whose buffer is
					// only the minimum size.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

					// Built on the recording thread after the effect flags and start-up times are
					// final. The loop and the code after it rely on it being non-null.
					latencyAnalytics = new LatencyAnalytics(finalBufferSize, startUpTime, startTime, mSampleRate,
							BUFFER_READ_SIZE, mAudioEncoding, noiseSuppressor, acousticEchoCanceller,
							automaticGainControl);
					recordAudioData();
				}
			}, "AudioRecording Thread");
			mRecordThread.start();
		} catch (IllegalArgumentException ile) {
			// micErrorCallback is null after resetCallback(), so start failures are then not
			// reported.
			if (micErrorCallback != null) {
				micErrorCallback.errorStartingMic();
			}
		} catch (IllegalStateException e) {
			Logger.Error(TAG, "Illegal state Exception has bee caught");
			if (micErrorCallback != null) {
				micErrorCallback.errorStartingMic();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			if (micErrorCallback != null) {
				micErrorCallback.errorStartingMic();
			}
		}

	}

	@Override
	public void resetCallback() {
		this.micErrorCallback = null;
	}

	@Override
	public int stop() {

		// Only clears the flag. The recording thread exits after its current read, then reports
		// analytics and stops and releases mRecorder itself. A packet already in flight can still
		// raise packetCounter after this returns.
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

	/**
	 * Audio recorder main thread. Reads audio and passes it to the caller's handler as a byte buffer.
	 * </p>
	 * 
	 * While recording the buffers of audio data are 512 bytes long. This can be used to calculate the time length of the
	 * buffers in milliseconds.
	 * 
	 */
	private void recordAudioData() {

		// Instantiate the buffer
		byte buffer[] = new byte[BUFFER_READ_SIZE];

		// The current buffer read
		int readSize;

		// Reads since the last amplitude calculation
		int readCount = 0;

		// Main loop
		while (mRecording) {

			// start time
			long timeBeforeRead = System.currentTimeMillis();

			// Call the read.
			readSize = mRecorder.read(buffer, 0, buffer.length);

			totalRead += readSize;

			// And end time
			long timeAfterRead = System.currentTimeMillis();

			// And the time taken.
			long timeTakenForRead = timeAfterRead - timeBeforeRead;

			if (timeTakenForRead > maxLatency) {
				maxLatency = timeTakenForRead;
			}

			// Per-read thresholds: 40 ms or more is logged as an error, 26–39 ms as a warning. For
			// scale, at 16 kHz 16-bit mono a 512-byte read holds 256 samples, which is 16 ms of
			// audio.
			if (timeTakenForRead >= 40) {
				Log.e(TAG, "Latency: " + timeTakenForRead + "ms");
			} else if (timeTakenForRead > 25) {
				Log.w(TAG, "Latency: " + timeTakenForRead + "ms");
			}

			// A read returning an error code (any negative value) sends no packet, leaves lastLevel
			// alone and does not advance packetCounter.
			if (readSize < 0) {
				latencyAnalytics.incrementNumberOfErrors();
			} else {

				latencyAnalytics.updateLatencyFigures();
				latencyAnalytics.logPacket((int) timeTakenForRead);

				ByteBuffer sampleBuffer = ByteBuffer.allocate(BUFFER_READ_SIZE);
				// A new ByteBuffer per packet keeps the next read into buffer from overwriting
				// data the handler still holds. The cast binds position(int) to Buffer, which
				// links on runtimes whose ByteBuffer lacks the covariant override.
				sampleBuffer.put(buffer);
				((Buffer) sampleBuffer).position(0);

				// Calculate and store the amplitude every few reads.
				if (++readCount > iterationsPerSample) {
					// With iterationsPerSample == 2, the pre-increment test is true on every third
					// packet (counts 1, 2, 3), so lastLevel is refreshed once per three reads.
					readCount = 0;
					lastLevel = updateAmplitude(buffer, readSize);
				}// endif iterations done reached

				// handleMessage is called directly, not posted, so the handler runs on this
				// recording thread and slow handling delays the next read.
				mHandler.handleMessage(Message.obtain(mHandler, MICROPHONE_MESSAGE_ID, new ByteBufferTime(sampleBuffer,
						timeAfterRead, timeTakenForRead, packetCounter, mStartOffset)));

				++packetCounter;

			}
		}
		// Reached only after stop() clears mRecording. Analytics are finalised and sent before the
		// recorder is stopped and released on this thread.
		latencyAnalytics.calculateAnalytics();
		packetGenerator.generateEndOfAudioMessage(latencyAnalytics);

		mRecorder.stop();
		mRecorder.release();

		if (speakerAudio) {
			audioTrack.stop();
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

		// Sums the squares of every short in buffer. readSize serves only as divisor and to detect
		// a failed or empty read, which returns the previous lastLevel. Each square fits in an
		// int: at most 32768² = 1,073,741,824. Dividing by bytes rather than samples makes the
		// result the RMS divided by √2.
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
