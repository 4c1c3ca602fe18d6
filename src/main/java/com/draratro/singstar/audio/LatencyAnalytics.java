/*
 * Collects timing statistics for a run of audio reads. Each updateLatencyFigures call measures how
 * late the current time is against when that read was due, and records the gap since the previous
 * call; calculateAnalytics then turns the running sums into the averages the getters round. The
 * object also carries the buffer size, startup time, audio-effect flags and an error count for
 * reporting, and dumpPacketInfo needs a context set first through setContext.
 */
package com.draratro.singstar.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public final class LatencyAnalytics {

	private static Context ms_context;
	private static String TAG ="LatencyAnalytics";
	// Maximum number of packets captured to disk
	private static final int MAX_PACKETS_CAPTURED = 5000;

	// Toggle logging each packet to disk
	private static final boolean LOG_ALL_PACKETS = false;
	
	private short[] m_packetArray;
	private int m_packetArrayIndex;
	private int finalBufferSize;
	
	/**
	 * The average amount of the latency.
	 */
	private double averageLatency;
	private long minLatency;
	private long maxLatency;
	private int totalPackets;
	private int totalLatency;
	private long startUpTime;
	private boolean firstTime;

	private long startTime;

	private double sliceDuration;
	private boolean noiseSuppressor;
	private boolean acousticEchoCanceller;
	private boolean automaticGainControl;
	private int numberOfErrors;
	private long maxCallbackPeriodMs;
	private long minCallbackPeriodMs;
	private long m_lastCallback;
	private float callbackSumMs;
	private float meanCallbackPeriodMs;
	
	
	public LatencyAnalytics(int finalBufferSize, long startUpTime, long startTime, int sampleRate, int bufferReadSize, int audioRecordEncoding, boolean noiseSuppressor, boolean acousticEchoCanceller, boolean automaticGainControl)
	{	
		this.finalBufferSize = finalBufferSize;
		averageLatency =0;
		minLatency =0;
		maxLatency = 0;
		totalPackets = 0;
		totalLatency = 0;
		this.startUpTime = startUpTime;
		firstTime = true;
		
		this.startTime = startTime;
		
		// Duration in milliseconds of the samples delivered by one read
		double samples = (double) bufferReadSize / audioRecordEncoding;
		// bufferReadSize over audioRecordEncoding gives the sample count: 3840 and 2 at 48000 Hz
		// give 1920 samples, so 40 ms.
		sliceDuration = samples / sampleRate * 1000;

		this.noiseSuppressor = noiseSuppressor;
		this.acousticEchoCanceller = acousticEchoCanceller;
		this.automaticGainControl = automaticGainControl;
	}

	public final synchronized void logPacket(int readTimeMs) {
	}
	
	public void dumpPacketInfo() {
		String rootFolder = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(rootFolder + "/" + "SSPacketData");
		myDir.mkdirs();
		String fname = "packetDump.txt";
		File f = new File(myDir, fname);
		if (f.exists())
			f.delete();
		try
		{
			FileOutputStream out = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(out);
			for(int i = 0; i < m_packetArrayIndex; ++i) {
				pw.write(Short.toString(m_packetArray[i]));
				pw.write('\n');
			}
			pw.flush();
			pw.close();
			out.flush();
			out.close();
			// After a one-second pause a media-scanner broadcast through the static context
			// registers the file; any exception is printed and ends the dump.
			Thread.sleep(1000);
			ms_context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void updateLatencyFigures() {
		// Read number n is due n slice durations after startTime, so startTime must be in
		// milliseconds on the System.nanoTime clock; with startTime 1000 and 40 ms slices, the
		// fifth call (totalPackets 4) is due at 1160 and a call at 1175 gives latency 15.
		long expectedReadTime = (long) (startTime+(totalPackets*sliceDuration));
		long currentTime = System.nanoTime()/1000/1000;
		long packetLatency  = currentTime - expectedReadTime;
		
		// Periods start from the second call, because the first has no previous call time in
		// m_lastCallback.
		if(totalPackets > 0) {
			long elapsed = currentTime - m_lastCallback;
			callbackSumMs += elapsed;
			maxCallbackPeriodMs = Math.max(maxCallbackPeriodMs, elapsed);
			// The first period seeds the minimum, which otherwise would stay at its initial 0.
			minCallbackPeriodMs = totalPackets == 1 ? elapsed : Math.min(minCallbackPeriodMs, elapsed);
		}
		++totalPackets;
		// The long latency is narrowed into the int total by the compound assignment.
		totalLatency += packetLatency;
		
		if(firstTime){
			minLatency=packetLatency;
			firstTime = false;
		}
		if(maxLatency < packetLatency){
			maxLatency = packetLatency;
		}
		if(minLatency > packetLatency) minLatency = packetLatency;
		m_lastCallback = currentTime;
	}
	
	public int getBufferSize(){
		return finalBufferSize;
	}
	
	public long getStartupTime(){
		return startUpTime;
	}
	public long getMinLatency(){
		return minLatency;
	}
	public long getMaxLatency(){
		return maxLatency;
	}
	public long getAverageLatency(){
		return Math.round(averageLatency);
	}
	public long getMinCallbackPeriodMs() {
		return minCallbackPeriodMs;
	}
	public long getMaxCallbackPeriodMs() {
		return maxCallbackPeriodMs;
	}
	public long getMeanCallbackPeriodMs() {
		return Math.round(meanCallbackPeriodMs);
	}
	public boolean getNoiseSuppressor() {
		return noiseSuppressor;
	}
	public boolean getAcousticEchoCanceller() {
		return acousticEchoCanceller;
	}
	public boolean getAutomaticGainControl() {
		return automaticGainControl;
	}
	
	public int getNumberOfErrors() {
		return numberOfErrors;
	}

	public void incrementNumberOfErrors() {
		++numberOfErrors;
	}
	
	public void calculateAnalytics() {
		// n calls yield n - 1 periods, so calls at 0, 40 and 90 ms give a sum of 90 over 2, a mean
		// of 45; with one call or none both figures are 0.
		if(totalPackets>1) {
			averageLatency = (float)totalLatency / totalPackets;
			meanCallbackPeriodMs = callbackSumMs / (totalPackets - 1);
		} else {
			averageLatency = 0;
			meanCallbackPeriodMs = 0;
		}
	}

	public static void setContext(Context context) {
		ms_context = context;
	}
}
