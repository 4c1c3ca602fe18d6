/*
 * Finds servers on the local subnet over UDP. Three threads share one socket and run together. One
 * sends a search message to the subnet broadcast address on port 2155 every second. One receives
 * the replies, turns complete replies into DiscoveryServerData and passes them to
 * updateServerData, which reports them to the callback and timestamps them in serverList. One
 * drops entries whose timestamp is more than 8 seconds old and reports each one as deleted. The
 * constructor works out the broadcast address. Each thread keeps running only while its own field
 * still refers to it, so stopDiscovery ends all three.
 */
package com.draratro.singstar.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

public class BroadcastDiscovery {
	
	/*
	 *  Different discovery broadcast threads follow 
	 */
	private Thread bThread;
	/**
	 * Like bThread, this field doubles as a run flag: the thread loops only while the field refers
	 * to itself.
	 */
	private Thread bReceiveThread;
	private Thread bRemoveDataThread;
	
	/**
	 * This field is static, so every instance shares it, and the most recently constructed
	 * instance sets where all instances send.
	 */
	private static String broadcastAddress = "255.255.255.255";
	
	private static final int broadcastPort = 2155;
	
	/**
	 * Time in milliseconds between search broadcasts; the removal thread sleeps twice this between
	 * sweeps.
	 */
	private static final long broadcastInterval = 1000;
	
	/**
	 * A server not refreshed within this many milliseconds is removed and reported through
	 * deleteServer.
	 */
	private static final long removeTimeout = 8000;
	
	private BroadcastDiscoveryCallback bCallback;

	/**
	 * The callback given to the constructor. startDiscovery sets bCallback to it again, so a
	 * search restarted after stopDiscovery reports to it and still ages out the servers it knew.
	 */
	private final BroadcastDiscoveryCallback callbackObject;
	
	private static final String TAG = "BroadcastDiscovery";
	
	private List <DiscoveryServerDataTime> serverList;

	/**
	 * One socket is used for both sending and receiving, so replies to a broadcast arrive on the
	 * port it was sent from.
	 */
	private DatagramSocket bSocket = null;

	private DiscoveryServerData lastServerData = null;
	
	public class DiscoveryServerDataTime
	{
		public DiscoveryServerData serverData;
		public long timeStamp;
		
		public DiscoveryServerDataTime(DiscoveryServerData serverData, long timeStamp)
		{
			this.serverData = serverData;
			this.timeStamp = timeStamp;
		}
	}
	
	/**
	 * Instantiates an instance of BroadCastDiscovery
	 * Input the netMask and deviceIpAddress to calculate broadcast address
	 */
	public BroadcastDiscovery(BroadcastDiscoveryCallback callbackObject, String netMask, String deviceIpAddress) throws IllegalArgumentException
	{
		bCallback = callbackObject;
		this.callbackObject = callbackObject;

		serverList = Collections.synchronizedList(new ArrayList <DiscoveryServerDataTime>());

		String hostAddress = deviceIpAddress;
		// The unassigned address is rejected before the subnet is calculated.
		if (hostAddress.equals("0.0.0.0"))
		{
			throw new IllegalArgumentException("Invalid Ip address.");
		}
		SubnetUtils snUtil = new SubnetUtils(hostAddress, netMask);
		SubnetUtils.SubnetInfo snInfo = snUtil.getInfo();
		
		broadcastAddress = snInfo.getBroadcastAddress();
		
	}
	
	private synchronized void removeItem(DiscoveryServerData item)
	{
		if(bCallback != null)
			bCallback.deleteServer(item);		
	}
	
	private synchronized void updateServerData(DiscoveryServerData serverData)
	{
		if(lastServerData != null)
		{
			if (serverData.getIpAddress() != lastServerData.getIpAddress())
			{
				if(bCallback != null)
					bCallback.addServer(serverData);

				// An entry whose IP text matches is replaced with a fresh timestamp, which keeps
				// it from being aged out; otherwise a new entry is appended.
				if(serverList.size() != 0)
				{
					boolean found = false;
					for (int i =0; i < serverList.size(); i++)
					{
						DiscoveryServerDataTime dst = serverList.get(i);
						if (dst.serverData.getIpAddress().equals(serverData.getIpAddress()))
						{
							dst = new DiscoveryServerDataTime(serverData, System.currentTimeMillis());
							serverList.set(i, dst);
							found = true;
						}
					}	
					if(!found)
					{
						//add in the serverEntryList
						serverList.add(new DiscoveryServerDataTime(serverData, System.currentTimeMillis()));
					}
				}
				else
					serverList.add(new DiscoveryServerDataTime(serverData, System.currentTimeMillis()));
			}
		}
		// Every parsed reply becomes the comparison point for the next one, even when nothing was
		// reported.
		lastServerData = serverData;
	}

	/**
	 * Starts the discovery process
	 * Creates a broadcast packet and sends at regular intervals
	 * Expects a response on the same socket and parses this data
	 * Creates the DiscoveryServerData object with the data and informs CallBack about a new Server
	 */

	public synchronized void startDiscovery()
	{
		// stopDiscovery clears bCallback, so it is restored here before the threads start
		// reporting.
		bCallback = callbackObject;
		try {
			bSocket = new DatagramSocket();
			bSocket.setBroadcast(true);
			
			// Start the Different Threads
			bThread = new BroadcastThread();
			bThread.start();
			bReceiveThread = new BroadCastReceiveThread();
			bReceiveThread.start();
			bRemoveDataThread = new RemoveDataThread();
			bRemoveDataThread.start();
			
		} catch (SocketException e) {
		}
	}

	public synchronized void stopDiscovery()
	{
		// Clearing these fields makes each thread's loop test fail, so each thread exits after its
		// current pass; closing the socket makes a blocked receive throw, which lets the receive
		// thread reach that test.
		bThread = null;
		bReceiveThread = null;
		bRemoveDataThread = null;
		bCallback = null;
		
		try {
			if (bSocket != null)
			{
				if (bSocket.isConnected())
					bSocket.disconnect();
				if (!bSocket.isClosed() || bSocket.isBound())
					bSocket.close();
			}
		} catch (Exception e) {
		}
	}
	
	private class BroadcastThread extends Thread
	{
		public void run()
		{
			Thread thisThread = Thread.currentThread();
			thisThread.setName("BroadcastThread");
			
			// A later startDiscovery also replaces this field, so a thread from an earlier start
			// stops on its own.
			while (thisThread == bThread)
			{
				
				// Request code
				String msg = "SRCH * HTTP/1.1\n" +
					"ST: device-discovery-protocol-version:00000000";

				byte[] sendData = msg.getBytes();
				// Broadcast the message to the subnet broadcast address
				try
				{
					Log.i(TAG, "Sending broadcast packet");
					DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(broadcastAddress), broadcastPort);
					bSocket.send(sendPacket);
				}
				catch (IOException e)
				{
				}

				try {
					Thread.sleep(broadcastInterval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private class RemoveDataThread extends Thread
	{
		public void run()
		{
			Thread thisThread = Thread.currentThread();
			while(thisThread == bRemoveDataThread)
			{
				long currentTime = System.currentTimeMillis();

				// listCounter advances only past kept entries, because a removal shifts the later
				// entries down. With three entries and the first one stale, index 0 is read again
				// and now holds the former second entry. totalSize is fixed at the start, so each
				// entry is visited once per sweep.
				int listCounter = 0;
				int totalSize = serverList.size();
				
				for(int totalCounter = 0; totalCounter < totalSize; totalCounter++)
				{
					DiscoveryServerDataTime dst = serverList.get(listCounter);
					
					if (currentTime - dst.timeStamp > removeTimeout)
					{
						removeItem(dst.serverData);
						serverList.remove(listCounter);
					}
					else
						listCounter++;
				}

				try {
					// Sweeps run every 2000 ms, so a stale server disappears between 8 and about
					// 10 seconds after its last refresh.
					Thread.sleep(2 * broadcastInterval);
				} catch (InterruptedException e) {}
				
			}
		}
	}

	private class BroadCastReceiveThread extends Thread
	{
		public void run()
		{
			Thread thisThread = Thread.currentThread();
			thisThread.setName("BroadCastReceiveThread");
			
			while(thisThread == bReceiveThread)
			{
				// Now receive the reply
				byte[] recvBuf = new byte[15000];
				DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);

				try {
					bSocket.receive(receivePacket);
					// The whole 15000-byte buffer is decoded, and trim strips the trailing zero
					// bytes left after the datagram's content.
					String response = new String(receivePacket.getData());
					response = response.trim();
					String []parts = response.split("\n");
					String [] subPart;
					String name = null, port = null , type = null , guid = null;
					String status = null;
					
					for(int i =0; i< parts.length; i++)
					{
						// For a status line such as "HTTP/1.1 200 OK", the second space-separated
						// token, "200", is kept.
						if(parts[i].startsWith("HTTP"))// http/1.1 200 ok
						{
							subPart = parts[i].split(" ");
							status = subPart[1];
						}
						else
						{
							// The limit of 2 keeps any further colons in the value. The value
							// keeps the space after the colon, which is why port is trimmed before
							// it is parsed.
							subPart = parts[i].split(":" , 2);
							if(subPart.length == 2)
							{
								if(subPart[0].equals("host-name"))
									name = subPart[1];
								else if(subPart[0].equals("host-type"))
									type = subPart[1];
								else if(subPart[0].equals("host-request-port"))
									port = subPart[1];
								else if(subPart[0].equals("host-id"))
									guid = subPart[1];
							}

						}
					}
					
					String ipAddress = receivePacket.getAddress().getHostAddress();
					
					// A reply is used only if all four host fields and a status line were present.
					if(ipAddress != null && name != null && port != null && type != null && guid != null && status != null)
					{
						int finalStatusValue;
						// A status of "200" maps to 1, and any other status maps to 2.
						if(status.equals("200"))
							finalStatusValue = 1;
						else
							finalStatusValue = 2;

						// A non-numeric port makes parseInt throw; the RuntimeException catch
						// below drops that reply.
						DiscoveryServerData dServerData = new DiscoveryServerData(ipAddress, name, Integer.parseInt(port.trim()), type, finalStatusValue, guid);

						updateServerData(dServerData);
					}
				} catch (IOException | RuntimeException e) {
					// A reply that cannot be parsed is dropped like an incomplete one, and the
					// thread goes on receiving.
					e.printStackTrace();
				}
			}
		}
	}
}
