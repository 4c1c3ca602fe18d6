package com.draratro.singstar.wga;

import android.content.Context;

import com.draratro.singstar.Logger;
import com.draratro.singstar.audio.LatencyAnalytics;
import com.draratro.singstar.network.TelemetryHelper;

/**
 * Composes the analytics events (app start, network error, end of audio) from the session, user,
 * version, chosen functionality and game session it was given, and logs each one. Called from the
 * UI, network and recording threads, so every method is synchronized.
 */
public class AnalyticsPacketGenerator {

	private static final String TAG = "Analytics";

	private final AnalyticsSignatureGenerator signatureGenerator;
	private final String sessionId;
	private final Context context;
	private final TelemetryHelper telemetryHelper;
	private final String userId;
	private final String version;

	private String functionality;
	private String gameSession;

	public AnalyticsPacketGenerator(AnalyticsSignatureGenerator signatureGenerator, String sessionId, Context context, TelemetryHelper telemetryHelper, String userId, String version) {
		this.signatureGenerator = signatureGenerator;
		this.sessionId = sessionId;
		this.context = context;
		this.telemetryHelper = telemetryHelper;
		this.userId = userId;
		this.version = version;
	}

	public synchronized void setFunctionality(String functionality) {
		this.functionality = functionality;
	}

	/**
	 * @param gameSession - null when no game session is open
	 */
	public synchronized void setGameSession(String gameSession) {
		this.gameSession = gameSession;
	}

	public synchronized void generateBootstrapMessage() {
		send("AppStart device=" + telemetryHelper.getDeviceName() + " os=" + telemetryHelper.getRelease()
				+ " formFactor=" + (telemetryHelper.isTablet(context) ? "TABLET" : "PHONE"));
	}

	/**
	 * Either code may be null: a normal disconnection has neither.
	 */
	public synchronized void generateNetworkErrorMessage(GameConnectionState.GameState state, GameConnectionState.GameState previousState,
			GameConnectionState.GameErrorCode errorCode, GameConnectionState.UnderlyingErrorType errorType) {
		send("NetworkError state=" + state + " previousState=" + previousState + " errorCode=" + errorCode + " underlyingError=" + errorType);
	}

	public synchronized void generateEndOfAudioMessage(LatencyAnalytics latency) {
		send("EndOfAudio bufferSize=" + latency.getBufferSize() + " startupTime=" + latency.getStartupTime()
				+ " minLatency=" + latency.getMinLatency() + " maxLatency=" + latency.getMaxLatency()
				+ " averageLatency=" + latency.getAverageLatency() + " minCallbackPeriod=" + latency.getMinCallbackPeriodMs()
				+ " maxCallbackPeriod=" + latency.getMaxCallbackPeriodMs() + " meanCallbackPeriod=" + latency.getMeanCallbackPeriodMs()
				+ " noiseSuppressor=" + latency.getNoiseSuppressor() + " echoCanceller=" + latency.getAcousticEchoCanceller()
				+ " gainControl=" + latency.getAutomaticGainControl() + " errors=" + latency.getNumberOfErrors());
	}

	private void send(String event) {
		Logger.Info(TAG, event + " functionality=" + functionality + " gameSession=" + gameSession + " session=" + sessionId
				+ " user=" + userId + " version=" + version + " env=" + signatureGenerator.getEnvironment());
	}
}
